import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sound and vibration reach the host: the pack's sounds become MicroEmulator players that start,
 * and vibration reaches the device. The machine has no sound card, so the test gives Java Sound a
 * mixer whose clips only count their starts, and the device records what it is asked to vibrate.
 */
public class SoundTest {
    static int starts;
    static final List<Integer> vibrations = new ArrayList<>();

    /** The test device: the large device of MicroEmulator, recording its vibrations. */
    public static class Device extends J2SEDevice {
        @Override
        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return true;
        }
    }

    /** Java Sound's provider of the counting mixer (named in META-INF/services). */
    public static class Mixers extends MixerProvider {
        static final Mixer.Info INFO = new Mixer.Info("counting", "test", "counts clip starts", "1") { };

        @Override
        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {INFO};
        }

        @Override
        public Mixer getMixer(Mixer.Info info) {
            Object clip = Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (p, m, a) -> {
                if (m.getName().equals("start") || m.getName().equals("loop")) {
                    starts++;
                }
                return Host.defaultValue(m.getReturnType());
            });
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "getMixerInfo":
                    return INFO;
                case "isLineSupported":
                    return true;
                case "getLine":
                    return clip;
                default:
                    return Host.defaultValue(m.getReturnType());
                }
            });
        }
    }

    @Test
    public void soundsArePlayedAndVibrationReachesTheDevice() throws Exception {
        Host host = new Host("en", null, Device.class).skipIntro().waitState(9);
        assertTrue((Integer) host.get("menu.moveSoundId") >= 0);
        int before = starts;
        host.keys(Host.DOWN);
        assertTrue(starts > before);
        host.keys('3').waitState(10);
        host.keys('4', '4', '4', '4');
        assertEquals(300, (int) vibrations.get(vibrations.size() - 1));
        host.keys('3', '3', Host.BACK).waitState(9);
        before = starts;
        host.keys(Host.DOWN);
        assertEquals(before, starts);
        host.stop();
    }
}
