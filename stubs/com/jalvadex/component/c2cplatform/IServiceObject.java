package com.jalvadex.component.c2cplatform;

/**
 * Stand-in for the maker's C2C platform service object type (not served by any registry); the
 * project only names the type.
 */
public interface IServiceObject {
}
