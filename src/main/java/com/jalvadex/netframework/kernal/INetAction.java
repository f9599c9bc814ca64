/*
 * Declares an empty interface with no methods.
 */
package com.jalvadex.netframework.kernal;

public interface INetAction {

}
