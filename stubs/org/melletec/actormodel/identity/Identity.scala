// Stand-in for the case engine: user identities of the platform, tenants and cases
package org.melletec.actormodel.identity

trait UserIdentity {
  def id: String

  def roles: Set[String]

  def asCaseUserIdentity(): CaseUserIdentity
}

trait CaseUserIdentity {
  def id: String

  def origin: Origin

  def tenantRoles: Set[String]
}

/**
 * The identity a command carries after it is read back from JSON.
 */
case class PlainCaseUserIdentity(id: String, origin: Origin, tenantRoles: Set[String]) extends CaseUserIdentity

/**
 * Where a user is known: the identity provider or the tenant.
 */
sealed abstract class Origin(val name: String) {
  override def toString: String = name
}

object Origin {
  object IDP extends Origin("IDP")
  object Tenant extends Origin("Tenant")

  val values: Seq[Origin] = Seq(IDP, Tenant)

  def valueOf(name: String): Origin =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown origin '$name'"))
}

class PlatformOwner(val id: String) {
  override def toString: String = s"PlatformOwner $id"
}

case class TenantUser(id: String, tenant: String, roles: Set[String], isOwner: Boolean, name: String, email: String, enabled: Boolean)
