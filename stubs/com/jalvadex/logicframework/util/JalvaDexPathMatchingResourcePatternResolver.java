package com.jalvadex.logicframework.util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;

/**
 * Stand-in for the maker's resource resolver (not served by any registry); hands on to Spring's
 * PathMatchingResourcePatternResolver over the context class loader.
 */
public class JalvaDexPathMatchingResourcePatternResolver {

	/**
	 * The packages, as paths such as "a/b/c", that hold classes at or below the given package path
	 * anywhere on the class path.
	 */
	public static String[] getAllResource(String path) throws IOException {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
		Set<String> packages = new LinkedHashSet<String>();
		for (Resource resource : resolver.getResources("classpath*:" + path + "/**/*.class")) {
			String className = readers.getMetadataReader(resource).getClassMetadata().getClassName();
			packages.add(className.substring(0, className.lastIndexOf('.')).replace('.', '/'));
		}
		return packages.toArray(new String[0]);
	}
}
