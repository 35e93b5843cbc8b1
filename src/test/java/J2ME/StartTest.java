/*
 * Starts the MIDlet and checks that the logo scene comes first and the sound question follows
 * within five seconds.
 */
package J2ME;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.LogoScene;
import unnamed.SoundSettingScreen;

public class StartTest {
    @Test
    public void theMidletShowsTheLogoThenAsksForSound() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.scene() instanceof LogoScene);
        GameHarness.waitForScene(SoundSettingScreen.class, 5000);
    }
}
