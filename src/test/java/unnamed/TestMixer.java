package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for the sound device this machine lacks: one mixer whose lines are clips that
 * only record the calls made on them (open, start, stop, close...) in calls.
 */
public class TestMixer extends MixerProvider implements InvocationHandler {
    public static final Vector calls = new Vector();
    private static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {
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
            calls.addElement(name);
        else if (name.equals("getLine"))
            return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, this);
        else if (name.equals("getMixerInfo"))
            return INFO;
        Class type = method.getReturnType();
        if (type == boolean.class)
            return Boolean.valueOf(name.equals("isLineSupported"));
        if (type == int.class)
            return new Integer(-1);
        if (type == long.class)
            return new Long(0);
        if (type == float.class)
            return new Float(0);
        return null;
    }
}
