/*
 * Exercises the case-level API of the shared CaseManagement against the OrderCase model: listing
 * models and the start schema, starting cases and waiting on their tokens, reading, paging and
 * filtering instances, reading and updating the case file context, terminating, deleting and
 * switching debug mode. Each test starts its own cases through the TestSupport helpers, so the
 * tests share one running case system but never a case id. Visibility is checked by repeating a
 * call as the user that has no role in the setup; reads then return null or an empty list, while
 * the debug switch throws.
 */
package org.melletec.dravivo

import com.dravivo.core.Core
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.melletec.dravivo.TestSupport._

import scala.jdk.CollectionConverters._

class CaseJobsTest {
  private val cm = caseManagement
  private val caseAPI = cm.caseAPI

  @Test
  def listsModelsAndTheirStartSchema(): Unit = {
    // listCaseModels takes both the platform context and the case user identity that the auth
    // mapper derives from the platform user; the assertion pins the deployed models to exactly
    // OrderCase.
    val models = caseAPI.listCaseModels(context("clara"), org.melletec.dravivo.users.DravivoToMelletecAuthMapper.map(user("clara")).asCaseUserIdentity())
    assertEquals(List("OrderCase"), models.asScala.map(value[String](_, "Name")).toList)
    assertTrue(caseAPI.getStartCaseSchema(user("clara"), "OrderCase").contains("\"title\": \"Order\""))
  }

  @Test
  def startsACaseWaitsAndReadsIt(): Unit = {
    val order = newOrder("R-1")
    val ctx = context("clara")
    // The input object is bound to the case file under the name "root"; the returned token is an
    // object that the await helper waits on and from which CaseInstanceId is read afterwards.
    val token = caseAPI.startCase(ctx, "OrderCase", order, "root", null)
    // systemAPI.waitFor on the fresh token is expected to throw, whereas the await helper on the
    // next line succeeds with the same token.
    assertThrows(classOf[Exception], () => cm.systemAPI.waitFor(ctx, token))
    await("clara", token)
    val caseId = value[String](token, "CaseInstanceId")

    val instance = caseAPI.getCaseInstance(context("clara"), caseId)
    // For a top-level case the instance id doubles as its RootCaseId, which is why caseId appears
    // twice in the expected list.
    assertEquals(List(caseId, "Active", "OrderCase", caseId), List("InstanceId", "State", "Name", "RootCaseId").map(value[String](instance, _)))
    assertNotNull(value[java.util.Date](instance, "CreatedOn"))
    // Both an unauthorized user and an unknown id yield null rather than an exception.
    assertNull(caseAPI.getCaseInstance(context("otto"), caseId))
    assertNull(caseAPI.getCaseInstance(context("clara"), "no-such-case"))
    // A null path still resolves the root Order object, matching the one passed to startCase.
    assertEquals(order.getId, caseAPI.getCaseInstanceContext(context("clara"), user("clara"), caseId, "Example.Order", null).getId)

    // Binding the input under "order" instead of "root" fails synchronously inside startCase, and
    // the message names the unknown parameter.
    val wrongName = assertThrows(classOf[Exception], () => caseAPI.startCase(context("clara"), "OrderCase", order, "order", null))
    assertEquals("order not found in given Input Parameters", wrongName.getMessage)
  }

  @Test
  def startsACaseWithATeamAndListsCases(): Unit = {
    // The clerk is an owning team member, and the second sequence adds the Manager role, which is
    // how the manager can list both cases started by the clerk below.
    val team = TeamSupport.teamObject(Seq(("clara", "Clerk", true)), Seq(("Manager", "Manager", false)))
    val first = startOrderCase("clara", newOrder("R-2"), team)
    val second = startOrderCase("clara", newOrder("R-3"), team)
    val ctx = context("max")
    def ids(paging: com.dravivo.systemwideinterfaces.core.IDravivoObject, filter: com.dravivo.systemwideinterfaces.core.IDravivoObject) =
      caseAPI.getCaseInstances(ctx, user("max"), paging, filter).asScala.map(value[String](_, "InstanceId")).toList
    // Without paging or filter every visible case comes back; the comparison uses a set because no
    // order is asked for.
    assertEquals(Set(first, second), ids(null, null).toSet)

    val paging = Core.instantiate(ctx, "DynamicCaseManagement.Paging")
    paging.setValue(ctx, "SortAttribute", "createdOn")
    paging.setValue(ctx, "SortAscending", false)
    paging.setValue(ctx, "Limit", 1)
    // Sorting createdOn descending with Limit 1 returns only the newer case; setting Offset 1 next
    // skips it and returns the older one.
    assertEquals(List(second), ids(paging, null))
    paging.setValue(ctx, "Offset", 1L)
    assertEquals(List(first), ids(paging, null))
    val sortOnly = Core.instantiate(ctx, "DynamicCaseManagement.Paging")
    sortOnly.setValue(ctx, "SortAttribute", "createdOn")
    // With only SortAttribute set, the result is newest first, the same as the explicit descending
    // run above.
    assertEquals(List(second, first), ids(sortOnly, null))

    // The first case is terminated so that the Status filter has something to match.
    await("clara", caseAPI.terminateCase(context("clara"), first))
    val filter = Core.instantiate(ctx, "DynamicCaseManagement.CaseFilter")
    filter.setValue(ctx, "CaseName", "OrderCase")
    filter.setValue(ctx, "Status", "Terminated")
    assertEquals(List(first), ids(null, filter))
    // Setting Status to null drops that criterion; RootCaseId then matches only the second case,
    // since each top-level case is its own root.
    filter.setValue(ctx, "Status", null)
    filter.setValue(ctx, "RootCaseId", second)
    assertEquals(List(second), ids(null, filter))
    assertTrue(caseAPI.getCaseInstances(context("otto"), user("otto"), null, null).isEmpty)
  }

  @Test
  def listsTheTasksOfACase(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-4"))
    // All tasks of a fresh case start Unassigned and may be performed by the clerk.
    val all = caseAPI.getCaseTasks(context("clara"), user("clara"), caseId, false, false).asScala
    assertEquals(Set("Review", "Approve"), all.map(value[String](_, "Name")).toSet)
    assertTrue(all.forall(t => value[String](t, "State") == "Unassigned" && value[Boolean](t, "MayPerform")))
    await("clara", cm.taskAPI.terminateHumanTask(context("clara"), value[String](all.head, "TaskId"), caseId))
    // After one task is terminated, setting the last flag leaves a single task in the list.
    assertEquals(1, caseAPI.getCaseTasks(context("clara"), user("clara"), caseId, false, true).size)
    assertTrue(caseAPI.getCaseTasks(context("otto"), user("otto"), caseId, false, false).isEmpty)
  }

  @Test
  def readsAndUpdatesTheCaseContext(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-5"))
    val ctx = context("clara")
    val line = Core.instantiate(ctx, "Example.Line")
    line.setValue(ctx, "Product", "Bolt")
    Core.commit(ctx, line)
    // The committed Line is added under the list path "lines" of the case file.
    await("clara", caseAPI.updateCaseInstanceContext(ctx, user("clara"), caseId, line, "lines"))
    assertEquals(List(line.getId), caseAPI.getCaseInstanceContextList(context("clara"), user("clara"), caseId, "Example.Line", "lines").asScala.map(_.getId).toList)
    // A list path cannot be read through the single-object call; the message points at the list
    // variant.
    val notSingle = assertThrows(classOf[Exception], () => caseAPI.getCaseInstanceContext(context("clara"), user("clara"), caseId, "Example.Line", "lines"))
    assertTrue(notSingle.getMessage.contains("Please use GetCaseContextList"))
    // The list variant needs a path; null is refused.
    assertThrows(classOf[Exception], () => caseAPI.getCaseInstanceContextList(context("clara"), user("clara"), caseId, "Example.Line", null))

    val order = caseAPI.getCaseInstanceContext(context("clara"), user("clara"), caseId, "Example.Order", "root")
    order.setValue(ctx, "Reference", "R-5b")
    await("clara", caseAPI.updateCaseInstanceContext(ctx, user("clara"), caseId, order, "root"))
    // caseFileValue reads the case file itself, so this shows the changed Reference reached the
    // case and not only the platform object.
    assertEquals("R-5b", caseFileValue(caseId, "root").asMap().get("Reference").getValue)
  }

  @Test
  def terminatesACaseAndRefusesToTerminateItAgain(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-6"))
    await("clara", caseAPI.terminateCase(context("clara"), caseId))
    assertEquals("Terminated", value[String](caseAPI.getCaseInstance(context("clara"), caseId), "State"))
    // Terminating the case also takes every one of its tasks to Terminated.
    assertTrue(tasks("clara", caseId).values.forall(value[String](_, "State") == "Terminated"))
    // The second terminate is accepted as a call but fails when awaited, with the refusal text
    // beginning "Could not execute due to".
    val refused = assertThrows(classOf[Exception], () => await("clara", caseAPI.terminateCase(context("clara"), caseId)))
    assertTrue(refused.getMessage.startsWith("Could not execute due to"))
  }

  @Test
  def runsACommandFromItsJsonAndKeepsTheMessageOfARefusal(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-8"))
    // The command JSON carries a manifest naming the command type and a content with user, case
    // id, transition and a correlationId; that id lets createWaitForTokenEntity build a token for
    // a command that did not go through caseAPI.
    val json = s"""{"manifest": "MakeCaseTransition", "content": {"user": {"id": "clara", "origin": "IDP", "tenantRoles": []},
      |"caseInstanceId": "$caseId", "transition": "Terminate", "correlationId": "run-$caseId"}}""".stripMargin
    cm.systemAPI.runCommand(user("clara"), json)
    val token = caseAPI.createWaitForTokenEntity(context("clara"), caseId, "run-" + caseId)
    await("clara", token)
    assertEquals("Terminated", value[String](caseAPI.getCaseInstance(context("clara"), caseId), "State"))
    // Running the same command again throws at once, and awaiting the token of that correlation id
    // then reports the refusal instead of the earlier success.
    assertThrows(classOf[Exception], () => cm.systemAPI.runCommand(user("clara"), json))
    val refused = assertThrows(classOf[Exception], () => await("clara", token))
    assertTrue(refused.getMessage.startsWith("Could not execute due to"))
  }

  @Test
  def deletesACase(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-7"))
    caseAPI.deleteCaseInstance(context("clara"), caseId)
    // Deletion completes asynchronously, so the instance is polled every 100 ms for at most 10
    // seconds.
    val deadline = System.currentTimeMillis() + 10000
    while (caseAPI.getCaseInstance(context("clara"), caseId) != null && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertNull(caseAPI.getCaseInstance(context("clara"), caseId))
    // The case's events are gone along with the instance.
    assertTrue(cm.systemAPI.getEvents(context("clara"), user("clara"), caseId).isEmpty)
  }

  @Test
  def switchesDebugModeForTeamMembersOnly(): Unit = {
    val caseId = startOrderCase("clara", newOrder("R-8"))
    caseAPI.enableDebugMode(user("clara"), caseId)
    caseAPI.disableDebugMode(user("clara"), caseId)
    val types = cm.systemAPI.getEvents(context("clara"), user("clara"), caseId).asScala.map(value[String](_, "EventType")).toList
    // Both debug events are recorded, with the disable after the enable.
    assertTrue(types.contains("DebugEnabled") && types.indexOf("DebugDisabled") > types.indexOf("DebugEnabled"))
    // A user without a role in the case cannot switch debug mode.
    assertThrows(classOf[Exception], () => caseAPI.enableDebugMode(user("otto"), caseId))
  }
}
