/*
 * Extension point loaded through SPILoader, whose listed classes the registry registers when it
 * first loads.
 */
package kd.ai.mindstack.script.export;

import java.util.List;

public interface ScriptExportProvider {
    
    String getName();

    List<Class<?>> getExportClasses();
}
