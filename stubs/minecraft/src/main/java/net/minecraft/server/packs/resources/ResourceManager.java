// Stand-in for Minecraft's ResourceManager: reads assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        // Only the class path is searched, where Minecraft looks through the selected resource
        // packs in order.
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    /** The files at assets/<namespace>/<path> for minecraft and every namespace with registered content. */
    public static List<URL> assets(String path) throws IOException {
        var namespaces = new TreeSet<String>(List.of("minecraft"));
        BuiltInRegistries.ALL.forEach(registry -> registry.entries().keySet().forEach(id -> namespaces.add(id.getNamespace())));
        var urls = new ArrayList<URL>();
        for (String namespace : namespaces)
            urls.addAll(Collections.list(ResourceManager.class.getClassLoader().getResources("assets/" + namespace + "/" + path)));
        return urls;
    }
}
