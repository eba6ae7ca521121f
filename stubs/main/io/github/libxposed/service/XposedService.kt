// Stand-in for io.github.libxposed.service.XposedService, which no reachable registry serves: the
// framework's service as the module's own app sees it once bound, with the metadata it reads.
package io.github.libxposed.service

interface XposedService {
    val apiVersion: Int
    val frameworkName: String
    val frameworkVersionCode: Long
}
