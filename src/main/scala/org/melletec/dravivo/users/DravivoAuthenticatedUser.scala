/*
 * Wraps a Dravivo user id and role names as a UserIdentity and, on conversion, as a case identity
 * whose origin is fixed to IDP and whose tenant roles are the same role names.
 */
package org.melletec.dravivo.users

import org.melletec.actormodel.identity.{CaseUserIdentity, Origin, UserIdentity}

class DravivoAuthenticatedUser(override val id: String, override val roles: Set[String]) extends UserIdentity {
  override def asCaseUserIdentity(): CaseUserIdentity = new DravivoCaseUserIdentity(id, roles)
}

class DravivoCaseUserIdentity(userId: String, userRoles: Set[String]) extends CaseUserIdentity {
  override val id: String = userId
  override val origin: Origin = Origin.IDP
  override val tenantRoles: Set[String] = userRoles
}
