/*
 * Holds one entry per namespace in a static, insertion-ordered map that is filled when the class
 * is first loaded. The two built-in bindings classes go in first, then every class listed by
 * ScriptExportProvider implementations found through SPILoader. Registering a namespace that
 * already exists replaces its entry but keeps its original position in iteration order.
 */
package kd.ai.mindstack.script.export;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.script.bindings.JavaTypesScriptBindings;
import kd.ai.mindstack.script.bindings.MindStackScriptBindings;
import kd.ai.mindstack.utils.SPILoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ScriptExportRegistry {

    private static final Map<String, ScriptExportEntry> REGISTRY = new LinkedHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(ScriptExportRegistry.class);

    static {
        // A failure in the built-in bindings aborts class initialization, so the registry can
        // never load without them.
        try {
            ScriptExportRegistry.register(MindStackScriptBindings.class);

            ScriptExportRegistry.register(JavaTypesScriptBindings.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize ScriptExportRegistry", e);
        }
        try {
            List<ScriptExportProvider> providers = SPILoader.load(ScriptExportProvider.class);
            for (ScriptExportProvider provider : providers) {
                // Each provider is isolated, so one failing provider is logged and skipped.
                // Classes it registered before the failure stay in the map.
                try {
                    for (Class<?> exportClass : provider.getExportClasses()) {
                        ScriptExportRegistry.register(exportClass);
                    }
                    LOGGER.info("Loaded ScriptExportProvider: {}", provider.getName());
                } catch (Exception e) {
                    LOGGER.warn("Failed to load exports from provider: " + provider.getName(), e);
                }
            }
            if (providers.isEmpty()) {
                LOGGER.debug("No ScriptExportProvider found via SPI");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load ScriptExportProvider extensions", e);
        }
    }

    private ScriptExportRegistry() {
    }

    /**
     * The namespace comes from the class's annotation, so two classes with the same namespace
     * overwrite each other and the later one wins.
     */
    public static void register(Class<?> bindingsClass) {
        ScriptExportEntry entry = ScriptBindingsExporter.scanClass(bindingsClass);
        REGISTRY.put(entry.getNamespace(), entry);
    }
    
    
    public static Collection<ScriptExportEntry> getAllExports() {
        // Returns the map's live values view, so later register or clear calls show through it.
        return REGISTRY.values();
    }
    
    
    public static ScriptExportEntry getExport(String namespace) {
        return REGISTRY.get(namespace);
    }
    
    
    public static boolean hasExport(String namespace) {
        return REGISTRY.containsKey(namespace);
    }
    
    
    public static int size() {
        return REGISTRY.size();
    }
    
    
    /**
     * The static initializer does not run again, so this also removes the built-in bindings until
     * they are registered again explicitly.
     */
    public static void clear() {
        REGISTRY.clear();
    }
}
