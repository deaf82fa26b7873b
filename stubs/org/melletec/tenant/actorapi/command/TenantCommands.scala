// Stand-in for the case engine: commands on the users of a tenant
package org.melletec.tenant.actorapi.command

import org.melletec.actormodel.identity.TenantUser

abstract class TenantCommand(val tenantOwner: TenantUser, val tenant: String)

/**
 * Adds the user to the tenant, or replaces the user with the same id.
 */
class SetTenantUser(tenantOwner: TenantUser, tenant: String, val user: TenantUser) extends TenantCommand(tenantOwner, tenant) {
  override def toString: String = s"SetTenantUser ${user.id} in $tenant"
}

class RemoveTenantUser(tenantOwner: TenantUser, tenant: String, val userName: String) extends TenantCommand(tenantOwner, tenant) {
  override def toString: String = s"RemoveTenantUser $userName from $tenant"
}
