/*
 * Callbacks for a package being added or removed; the package name may be null.
 */
package packages.listener

interface PackageListener {
    fun onPackageAdded(pkg: String?)
    fun onPackageRemoved(pkg: String?)
}
