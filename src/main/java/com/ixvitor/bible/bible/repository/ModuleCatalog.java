/*
 * Declares storage of module descriptors keyed by string id, covering registration, listing,
 * lookup, deletion and toggling of the active flag, each of which may fail with IOException.
 */
package com.ixvitor.bible.bible.repository;

import com.ixvitor.bible.bible.model.ModuleDescriptor;

import java.io.IOException;
import java.util.List;

public interface ModuleCatalog {
    void register(ModuleDescriptor module) throws IOException;
    List<ModuleDescriptor> list() throws IOException;
    ModuleDescriptor get(String id) throws IOException;
    void delete(String id) throws IOException;
    void setActive(String id, boolean active) throws IOException;
}
