/*
 * Exercises the task API on the two human tasks of OrderCase, Review and Approve: listing one's
 * own tasks with paging, opening the task page, reading the task context, completing tasks, and
 * the claim, revoke, assign, delegate and terminate sequence. taskId and state read the task list
 * again on every call, so after each await they show the current state.
 */
package org.melletec.dravivo

import com.dravivo.core.Core
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.melletec.dravivo.TestSupport._

import scala.jdk.CollectionConverters._

class TaskJobsTest {
  private val taskAPI = caseManagement.taskAPI

  /**
   * tasks returns the case's tasks keyed by name.
   */
  private def taskId(caseId: String, name: String): String = value[String](tasks("clara", caseId)(name), "TaskId")
  private def state(caseId: String, name: String): String = value[String](tasks("clara", caseId)(name), "State")

  @Test
  def listsMyTasksActiveAndPaged(): Unit = {
    val caseId = startOrderCase("max", newOrder("T-1"))
    // Terminating Approve makes it inactive, so the list holds one active and one inactive task.
    await("max", taskAPI.terminateHumanTask(context("max"), value[String](tasks("max", caseId)("Approve"), "TaskId"), caseId))
    val ctx = context("max")
    def names(paging: com.dravivo.systemwideinterfaces.core.IDravivoObject, onlyActive: Boolean) =
      taskAPI.getMyTasks(ctx, user("max"), paging, onlyActive).asScala.map(t => value[String](t, "Name") -> value[Boolean](t, "IsActive")).toList
    assertEquals(Set("Review" -> true, "Approve" -> false), names(null, false).toSet)
    // The onlyActive flag drops the terminated Approve.
    assertEquals(List("Review" -> true), names(null, true))
    val paging = Core.instantiate(ctx, "DynamicCaseManagement.Paging")
    paging.setValue(ctx, "SortAttribute", "taskName")
    paging.setValue(ctx, "SortAscending", true)
    paging.setValue(ctx, "Limit", 1)
    // Ascending by name with Limit 1 keeps Approve, which sorts before Review.
    assertEquals(List("Approve" -> false), names(paging, false))
    val sortOnly = Core.instantiate(ctx, "DynamicCaseManagement.Paging")
    sortOnly.setValue(ctx, "SortAttribute", "taskName")
    // With only SortAttribute set, names come back descending, Review before Approve.
    assertEquals(List("Review" -> true, "Approve" -> false), names(sortOnly, false))
    assertTrue(taskAPI.getMyTasks(context("otto"), user("otto"), null, false).isEmpty)
  }

  @Test
  def opensTheTaskPageWithItsObjects(): Unit = {
    val order = newOrder("T-2")
    val caseId = startOrderCase("clara", order)
    val ctx = context("clara")
    // openTaskPage records the opened form: page Example.Order_Review, with the case's root object
    // and the task's identifier as arguments.
    taskAPI.openTaskPage(ctx, user("clara"), taskId(caseId, "Review"))
    val (page, arguments) = ctx.getOpenedForms.get(0)
    assertEquals("Example.Order_Review", page)
    assertEquals(order.getId, arguments.get("root"))
    val task = Core.retrieveId(ctx, arguments.get("Task").asInstanceOf[com.dravivo.systemwideinterfaces.core.IDravivoIdentifier])
    assertEquals(taskId(caseId, "Review"), value[String](task, "TaskId"))
    // An unknown task id raises a RuntimeException whose message contains that id.
    val failure = assertThrows(classOf[RuntimeException], () => taskAPI.openTaskPage(ctx, user("clara"), "no-such-task"))
    assertTrue(failure.getMessage.contains("no-such-task"))
  }

  @Test
  def readsTheTaskContext(): Unit = {
    val order = newOrder("T-3")
    val caseId = startOrderCase("clara", order)
    // The Approve task resolves Example.Order to the object the case was started with.
    assertEquals(order.getId, taskAPI.getTaskContext(context("clara"), user("clara"), taskId(caseId, "Approve"), "Example.Order").getId)
    val token = caseManagement.caseAPI.startCase(context("clara"), "OrderCase", null, null, null)
    await("clara", token)
    val emptyCase = value[String](token, "CaseInstanceId")
    // A case started without input has no Order in its case file, so the read fails with a message
    // beginning "no ID".
    val failure = assertThrows(classOf[RuntimeException], () => taskAPI.getTaskContext(context("clara"), user("clara"), taskId(emptyCase, "Review"), "Example.Order"))
    assertTrue(failure.getMessage.startsWith("no ID"))
  }

  @Test
  def completesTasksAndThenTheCase(): Unit = {
    val order = newOrder("T-4")
    val caseId = startOrderCase("clara", order)
    // Completing Review alone leaves the case Active; completing Approve as well completes the
    // case.
    await("clara", taskAPI.completeHumanTask(context("clara"), user("clara"), taskId(caseId, "Review"), caseId, order, "Checked"))
    assertEquals("Completed", state(caseId, "Review"))
    assertEquals("Active", value[String](caseManagement.caseAPI.getCaseInstance(context("clara"), caseId), "State"))
    await("clara", taskAPI.completeHumanTaskJSONString(context("clara"), user("clara"), taskId(caseId, "Approve"), caseId, """{"Approved": true}"""))
    assertEquals("Completed", state(caseId, "Approve"))
    assertEquals("Completed", value[String](caseManagement.caseAPI.getCaseInstance(context("clara"), caseId), "State"))

    val other = startOrderCase("clara", newOrder("T-5"))
    // Completing with null object and null final argument is accepted, as is completing with an
    // Order from another case.
    await("clara", taskAPI.completeHumanTask(context("clara"), user("clara"), taskId(other, "Review"), other, null, null))
    await("clara", taskAPI.completeHumanTask(context("clara"), user("clara"), taskId(other, "Approve"), other, order, null))
    assertEquals(List("Completed", "Completed"), List(state(other, "Review"), state(other, "Approve")))
  }

  @Test
  def claimsRevokesAssignsDelegatesAndTerminates(): Unit = {
    // The clerk is an owning member and the manager a plain member, so both may act on the task.
    val caseId = startOrderCase("clara", newOrder("T-6"), TeamSupport.teamObject(Seq(("clara", "Clerk", true), ("max", "Manager", false)), Nil))
    val review = taskId(caseId, "Review")
    val claraId = user("clara").getDravivoObject.getId
    val maxObject = user("max").getDravivoObject
    // Reads the assignee association from a freshly loaded task each time.
    def assignee = value[com.dravivo.systemwideinterfaces.core.IDravivoIdentifier](tasks("clara", caseId)("Review"), "DynamicCaseManagement.HumanTask_AssignedTo")

    // Claim assigns the task to the caller; revoke returns it to Unassigned; assign hands it to
    // the manager; the manager's delegate sets Delegated with the clerk as assignee.
    await("clara", taskAPI.claimHumanTask(context("clara"), review, caseId))
    assertEquals(("Assigned", claraId), (state(caseId, "Review"), assignee))
    await("clara", taskAPI.revokeHumanTask(context("clara"), review, caseId))
    assertEquals("Unassigned", state(caseId, "Review"))
    await("clara", taskAPI.assignHumanTask(context("clara"), review, caseId, maxObject))
    assertEquals(("Assigned", maxObject.getId), (state(caseId, "Review"), assignee))
    await("max", taskAPI.delegateHumanTask(context("max"), review, caseId, user("clara").getDravivoObject))
    assertEquals(("Delegated", claraId), (state(caseId, "Review"), assignee))
    await("clara", taskAPI.terminateHumanTask(context("clara"), review, caseId))
    assertEquals("Terminated", state(caseId, "Review"))

    // A terminated task refuses a claim, reported when the token is awaited.
    val refused = assertThrows(classOf[Exception], () => await("clara", taskAPI.claimHumanTask(context("clara"), review, caseId)))
    assertTrue(refused.getMessage.startsWith("Could not execute due to"))
    val order = newOrder("T-7")
    // An assignee or delegate that is not a System.User is refused at once, and the message names
    // its entity type.
    val notAUser = assertThrows(classOf[Exception], () => taskAPI.assignHumanTask(context("clara"), taskId(caseId, "Approve"), caseId, order))
    assertEquals("Assignee Example.Order is not a System.User", notAUser.getMessage)
    val notADelegate = assertThrows(classOf[Exception], () => taskAPI.delegateHumanTask(context("clara"), taskId(caseId, "Approve"), caseId, order))
    assertEquals("Delegate Example.Order is not a System.User", notADelegate.getMessage)
  }
}
