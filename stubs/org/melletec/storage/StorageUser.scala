// Stand-in for the case engine: the user on whose behalf stored actor data is handled
package org.melletec.storage

class StorageUser(val id: String, val tenant: String) {
  override def toString: String = s"user $id in tenant $tenant"
}
