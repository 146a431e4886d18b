// A stand-in for the sound device, which this machine lacks: one javax.sound mixer whose lines are
// clips that play nothing and print each call made on them ("sound device: clip start"), so that a
// run shows what played. MicroEmulator's MMAPI Player asks javax.sound for a Clip; this provider,
// registered in META-INF/services beside it, answers. The README's start command and the tests put
// this folder on the classpath.
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundDevice extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("sound device stand-in", "", "", "") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class }, this);
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (proxy instanceof Clip)
            System.out.println("sound device: clip " + name);
        else if (name.equals("getLine"))
            return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, this);
        else if (name.equals("getMixerInfo"))
            return INFO;
        Class type = method.getReturnType();
        // isOpen, isRunning and the like always answer false here, unlike a real Clip after open
        // and start.
        if (type == boolean.class)
            return Boolean.valueOf(name.equals("isLineSupported") && ((Line.Info) args[0]).getLineClass() == Clip.class);
        if (type == int.class)
            return new Integer(-1);
        if (type == long.class)
            return new Long(0);
        if (type == float.class)
            return new Float(0);
        return null;
    }
}
