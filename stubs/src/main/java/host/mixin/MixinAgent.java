// Host stand-in: applies the mod's mixins as the Fabric loader would; not the real loader.
package host.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Java agent (-javaagent:stubs jar): bootstraps Mixin with HostMixinService, adds the mixin configs that the
 * fabric.mod.json files on the class path list (client ones too, client and server share the process) and
 * applies them to classes as they load (HostMixinService prints each mixin applied).
 */
public final class MixinAgent {
    private MixinAgent() { }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : configs()) {
            String missing = missingMixin(config);
            if (missing == null) Mixins.addConfiguration(config);
            else System.err.println("Mixin config " + config + " skipped: " + missing + " is not on the class path");
        }
        // The loader moves Mixin to its DEFAULT phase once the configs are in; the library keeps that step internal.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new Transformer(HostMixinService.transformerFactory.createTransformer()));
    }

    /** The "mixins" entries of every fabric.mod.json: a config name, or {"config": name, "environment": side}. */
    private static List<String> configs() throws IOException {
        List<String> configs = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            JsonObject mod = read(url.openStream());
            if (mod.has("mixins")) for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                // The environment value is never read, so a server-only config is added too, where
                // Fabric adds such a config only when it runs as a dedicated server.
                configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
            }
        }
        return configs;
    }

    /** The first mixin class the config lists that is not on the class path (a required config would fail on it), or null. */
    private static String missingMixin(String config) throws IOException {
        InputStream in = ClassLoader.getSystemResourceAsStream(config);
        if (in == null) return config;
        JsonObject json = read(in);
        String pkg = json.get("package").getAsString();
        for (String side : List.of("mixins", "client", "server")) {
            if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) {
                String mixin = pkg + "." + name.getAsString();
                if (ClassLoader.getSystemResource(mixin.replace('.', '/') + ".class") == null) return mixin;
            }
        }
        return null;
    }

    private static JsonObject read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** Hands every application class to Mixin's transformer as it loads (Mixin and ASM themselves excepted). */
    private record Transformer(IMixinTransformer mixins) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
            if (loader == null || redefined != null || name == null || name.startsWith("org/spongepowered/")
                    || name.startsWith("org/objectweb/") || name.startsWith("host/mixin/")) return null;
            String className = name.replace('/', '.');
            try {
                byte[] transformed = mixins.transformClassBytes(className, className, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                // A failing transformer is silently ignored by the JVM, so say it here.
                System.err.println("Mixin could not transform " + className + ": " + t);
                t.printStackTrace();
                return null;
            }
        }
    }
}
