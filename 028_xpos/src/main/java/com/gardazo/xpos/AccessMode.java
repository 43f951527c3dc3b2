/*
 * Enum with two values that tell read access apart from write access.
 */
package com.gardazo.xpos;

enum AccessMode {
    READ,
    WRITE
}
