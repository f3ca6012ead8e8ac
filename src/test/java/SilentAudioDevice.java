/*
 * Offers one fake mixer only while `on` is set: getMixerInfo then lists it and getMixer builds it
 * as a dynamic proxy supporting only SourceDataLine, with a fresh proxied line from each getLine
 * call. Each line keeps its own format, buffer size, open and running flags and frame count, and
 * write advances the count and sleeps for the playing time of the bytes. Calls neither proxy
 * handles fall to defaults. With `on` clear, no mixer is listed and getMixer throws.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/*
 * TEST-SIDE STAND-IN FOR AN AUDIO DEVICE - not game code. This machine has no audio line, so Java
 * Sound's synthesizer behind MicroEmulator's MIDI player cannot open. When a test sets `on`, this
 * provider (registered in META-INF/services) offers one mixer whose SourceDataLine takes the PCM
 * and discards it at the pace a sound card would play it; the emulator's real players then run.
 */
public class SilentAudioDevice extends MixerProvider {
   /**
    * Volatile so a value set by a test thread is seen by other threads that query the provider.
    */
   static volatile boolean on;
   /**
    * Compared by identity in getMixer; subclassed anonymously because the Mixer.Info constructor
    * is protected.
    */
   private static final Mixer.Info INFO = new Mixer.Info("Silent test device", "tests", "discards audio", "1") {};

   public Mixer.Info[] getMixerInfo() {
      return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
   }

   public Mixer getMixer(Mixer.Info info) {
      // A null info means any mixer and is accepted; any other Info object is refused, even one
      // with the same fields.
      if (!on || (info != null && info != INFO)) {
         throw new IllegalArgumentException("not this device");
      }
      return (Mixer)Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, new InvocationHandler() {
         public Object invoke(Object self, Method m, Object[] a) {
            String n = m.getName();
            if (n.equals("getMixerInfo")) return INFO;
            // Compares classes with ==, so only a request for exactly SourceDataLine is supported.
            if (n.equals("isLineSupported")) return ((Line.Info)a[0]).getLineClass() == SourceDataLine.class;
            // The requested Line.Info is not checked; every call yields a new, separate line.
            if (n.equals("getLine")) return newLine();
            if (n.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
            if (n.equals("getSourceLineInfo")) return new Line.Info[] {new DataLine.Info(SourceDataLine.class, null)};
            if (n.equals("getTargetLineInfo")) return new Line.Info[0];
            if (n.equals("getSourceLines") || n.equals("getTargetLines")) return new Line[0];
            return defaults(self, m, a, false);
         }
      });
   }

   private static Object defaults(Object self, Method m, Object[] a, boolean open) {
      String n = m.getName();
      if (n.equals("equals")) return self == a[0];
      if (n.equals("hashCode")) return System.identityHashCode(self);
      if (n.equals("toString")) return "silent test line";
      if (n.equals("isOpen")) return open;
      if (n.equals("getControls")) return new Control[0];
      if (n.equals("getControl")) throw new IllegalArgumentException("no controls");
      Class<?> t = m.getReturnType();
      // Primitive return types need a non-null value or the proxy's unboxing throws; float gets
      // NOT_SPECIFIED, void and object returns get null.
      return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object)0 : t == long.class ? (Object)0L
            : t == float.class ? (Object)(float)AudioSystem.NOT_SPECIFIED : null;
   }

   private static SourceDataLine newLine() {
      return (SourceDataLine)Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(), new Class<?>[] {SourceDataLine.class}, new InvocationHandler() {
         // 16-bit stereo makes a 4-byte frame, so 8820 bytes is 2205 frames, 50 ms at 44.1 kHz.
         AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
         int bufferSize = 8820;
         boolean open, running;
         long frames;

         public Object invoke(Object self, Method m, Object[] a) throws Exception {
            String n = m.getName();
            if (n.equals("open")) {
               // open() keeps both defaults, open(format) replaces the format, and open(format,
               // size) also takes a positive size.
               format = a != null && a.length > 0 ? (AudioFormat)a[0] : format;
               bufferSize = a != null && a.length > 1 && (Integer)a[1] > 0 ? (Integer)a[1] : bufferSize;
               open = true;
               return null;
            }
            if (n.equals("close")) { open = running = false; return null; }
            if (n.equals("start") || n.equals("stop")) { running = n.equals("start"); return null; }
            if (n.equals("isRunning") || n.equals("isActive")) return running;
            if (n.equals("getFormat")) return format;
            // available always reports the whole buffer, so a writer never waits for space.
            if (n.equals("getBufferSize") || n.equals("available")) return bufferSize;
            if (n.equals("getLineInfo")) return new DataLine.Info(SourceDataLine.class, format);
            if (n.equals("getFramePosition")) return (int)frames;
            if (n.equals("getLongFramePosition")) return frames;
            // For example 44100 frames at 44.1 kHz gives 1000000 µs.
            if (n.equals("getMicrosecondPosition")) return (long)(frames * 1000000L / format.getFrameRate());
            if (n.equals("write")) {
               int length = (Integer)a[2];
               frames += length / format.getFrameSize();
               // For example 17640 bytes in the default format add 4410 frames and sleep
               // 17640*1000/(4*44100) = 100 ms.
               Thread.sleep((long)(length * 1000L / (format.getFrameSize() * format.getFrameRate())));
               return length;
            }
            return defaults(self, m, a, open);
         }
      });
   }
}
