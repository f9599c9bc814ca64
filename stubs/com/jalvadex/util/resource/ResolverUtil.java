package com.jalvadex.util.resource;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * Stand-in for the maker's class finder (not served by any registry): loads the classes of the
 * named packages through Spring's resource resolver and keeps those the test accepts.
 */
public class ResolverUtil<T> {

	public interface Test {
		boolean matches(Class<?> type);
	}

	private final Set<Class<? extends T>> matches = new HashSet<Class<? extends T>>();

	public Set<Class<? extends T>> getClasses() {
		return matches;
	}

	/**
	 * Each name is a package, dotted or as a path; its sub-packages are not searched.
	 */
	@SuppressWarnings("unchecked")
	public ResolverUtil<T> find(Test test, String... packageNames) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
		ClassLoader loader = ClassUtils.getDefaultClassLoader();
		for (String packageName : packageNames) {
			try {
				for (Resource resource : resolver.getResources("classpath*:"
						+ packageName.replace('.', '/') + "/*.class")) {
					Class<?> type = ClassUtils.forName(readers.getMetadataReader(resource)
							.getClassMetadata().getClassName(), loader);
					if (test.matches(type)) {
						matches.add((Class<? extends T>) type);
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("cannot read package " + packageName, e);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException("cannot load a class of " + packageName, e);
			}
		}
		return this;
	}
}
