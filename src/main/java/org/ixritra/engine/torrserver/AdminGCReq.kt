/*
 * Carries two integers, a GC percentage and a memory limit in MB, with no validation.
 */
package org.ixritra.engine.torrserver

class AdminGCReq(
        val gcPercent: Int,
        val memLimitMB: Int,
)
