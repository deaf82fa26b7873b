package org.melletec.dravivo

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}

import org.melletec.cmmn.instance.Path
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.json.Value
import org.melletec.persistence.querydb.query.cmmn.implementations.CaseInstanceQueriesImpl

import java.nio.file.Paths
import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * Starts the platform stand-in with the example app's settings and initializes case management
 * once per test JVM (Surefire forks one JVM per test class), as the launcher does.
 */
object TestSupport {
  val settings = Paths.get("stubs/example-app/settings.conf")

  lazy val caseManagement: CaseManagement = {
    Core.start(settings)
    val caseManagement = CaseManagementInstance.getInstance()
    caseManagement.initialize(Core.createSystemContext())
    caseManagement
  }

  def user(name: String): IUser = Core.getUser(Core.createSystemContext(), name)

  def context(name: String): IContext = Core.createContext(user(name))

  /** Waits in a new context of the user, as a follow-up request of the app would. */
  def await(userName: String, token: IDravivoObject): Unit =
    caseManagement.systemAPI.waitFor(context(userName), token)

  def newOrder(reference: String, amount: Double = 10.5): IDravivoObject = {
    val ctx = context("clara")
    val order = Core.instantiate(ctx, "Example.Order")
    order.setValue(ctx, "Reference", reference)
    order.setValue(ctx, "Amount", amount)
    order.setValue(ctx, "Quantity", 3)
    Core.commit(ctx, order)
    order
  }

  /** Starts an OrderCase for the order as the user (the owner) and waits until it is mirrored. */
  def startOrderCase(userName: String, order: IDravivoObject, team: IDravivoObject = null): String = {
    val token = caseManagement.caseAPI.startCase(context(userName), "OrderCase", order, "root", team)
    await(userName, token)
    token.getValue[String](context(userName), "CaseInstanceId")
  }

  def tasks(userName: String, caseId: String): Map[String, IDravivoObject] = {
    val ctx = context(userName)
    val found = caseManagement.caseAPI.getCaseTasks(ctx, user(userName), caseId, false, false)
    (0 until found.size).map(i => found.get(i)).map(t => t.getValue[String](ctx, "Name") -> t).toMap
  }

  /** The case file item at the path, read through the engine's query side as the clara user. */
  def caseFileValue(caseId: String, path: String): Value[_] = {
    val identity = DravivoToMelletecAuthMapper.map(user("clara")).asCaseUserIdentity()
    val file = Await.result(new CaseInstanceQueriesImpl(caseManagement.caseSystem.queryDB).getCaseFile(caseId, identity), Duration("20s"))
    Path.untrimmed(path).resolve(file.toValue)
  }

  def value[T](obj: IDravivoObject, member: String): T = obj.getValue[T](Core.createSystemContext(), member)
}

object TeamSupport {
  /** A DynamicCaseManagement.CaseTeam with (user or user role, case role, owner) mappings, committed together. */
  def teamObject(users: Seq[(String, String, Boolean)], roles: Seq[(String, String, Boolean)]): IDravivoObject = {
    val ctx = TestSupport.context("admin")
    val team = Core.instantiate(ctx, "DynamicCaseManagement.CaseTeam")
    val mappings = users.map { case (userName, caseRole, owner) =>
      val mapping = Core.instantiate(ctx, "DynamicCaseManagement.UserToCaseRole")
      mapping.setValue(ctx, "CaseRole", caseRole)
      mapping.setValue(ctx, "IsOwner", owner)
      mapping.setValue(ctx, "DynamicCaseManagement.UserToCaseRole_User", TestSupport.user(userName).getDravivoObject.getId)
      mapping.setValue(ctx, "DynamicCaseManagement.UserToCaseRole_CaseTeam", team.getId)
      mapping
    } ++ roles.map { case (roleName, caseRole, owner) =>
      val role = Core.createXPathQuery("//System.UserRole[Name=$value]").setVariable("value", roleName).execute(ctx).get(0)
      val mapping = Core.instantiate(ctx, "DynamicCaseManagement.UserRoleToCaseRole")
      mapping.setValue(ctx, "CaseRole", caseRole)
      mapping.setValue(ctx, "IsOwner", owner)
      mapping.setValue(ctx, "DynamicCaseManagement.UserRoleToCaseRole_UserRole", role.getId)
      mapping.setValue(ctx, "DynamicCaseManagement.UserRoleToCaseRole_CaseTeam", team.getId)
      mapping
    }
    Core.commit(ctx, java.util.List.of((team +: mappings): _*))
    team
  }
}
