package jp.selvonia.hotel2;

import static org.junit.Assert.*;

import org.junit.Test;

import jp.selvonia.hotel2.util.ServerApiUtil;

public class StaminaTest extends AppTestCase {

    @Test
    public void staminaWhenNoticesOnHundredWhenOffMinusOneOnError() {
        server.addUser("alice", "pw");
        UserInfo.getInstance().set(app, 1, "alice", "pw");

        server.setStamina("alice", true, 37);
        assertEquals(37, ServerApiUtil.getStaminaValue(app));
        server.setStamina("alice", false, 37);
        assertEquals(100, ServerApiUtil.getStaminaValue(app));
        UserInfo.getInstance().set(app, 2, "ghost", "pw");
        assertEquals(-1, ServerApiUtil.getStaminaValue(app));
        server.setFailing(true);
        assertEquals(-1, ServerApiUtil.getStaminaValue(app));
    }
}
