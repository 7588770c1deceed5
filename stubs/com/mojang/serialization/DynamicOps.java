// Stand-in for DataFixerUpper's DynamicOps (not served here): names the form a codec works in.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
