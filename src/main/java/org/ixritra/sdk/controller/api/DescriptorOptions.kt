/*
 * Holds a single flag, hideLocalPath, which is false unless set when the object is built.
 */
package org.ixritra.sdk.controller.api

data class DescriptorOptions(
    val hideLocalPath: Boolean = false,
)
