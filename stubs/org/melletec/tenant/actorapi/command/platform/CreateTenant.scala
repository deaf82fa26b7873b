// Stand-in for the case engine: the platform command that creates a tenant with its first users
package org.melletec.tenant.actorapi.command.platform

import org.melletec.actormodel.identity.{PlatformOwner, TenantUser}

class CreateTenant(val owner: PlatformOwner, val tenantId: String, val tenantName: String, val users: java.util.List[TenantUser]) {
  override def toString: String = s"CreateTenant $tenantId"
}
