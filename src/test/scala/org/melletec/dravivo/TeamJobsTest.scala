/*
 * Checks the case management APIs for case teams, discretionary items, milestones, user events and
 * the event journal against the platform that TestSupport starts. Each test starts its own
 * OrderCase for a new order with its own reference, using clara as the starting user, and waits
 * for the start before it reads or changes anything. Every call runs in a new context of the named
 * user. All tests share the lazily initialized caseManagement in TestSupport, so the platform
 * starts once per JVM.
 */
package org.melletec.dravivo

import com.dravivo.core.Core
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.melletec.dravivo.TestSupport._
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper

import scala.jdk.CollectionConverters._

class TeamJobsTest {
  /**
   * Reading caseManagement here starts the platform and initializes case management the first time
   * a test instance is built.
   */
  private val teamAPI = caseManagement.teamAPI

  @Test
  def listsTheMappableCaseRoles(): Unit = {
    val roles = teamAPI.getMappableCaseRoles(context("clara"), user("clara"), "OrderCase").asScala
    // The comparison is on a List, so the roles must come back in this order: Clerk before
    // Manager.
    assertEquals(List("Clerk" -> "role_clerk", "Manager" -> "role_manager"), roles.map(r => value[String](r, "Name") -> value[String](r, "DefinitionId")).toList)
    val identity = DravivoToMelletecAuthMapper.map(user("clara")).asCaseUserIdentity()
    // A case user identity mapped from clara, with the definition named as "OrderCase.xml", yields
    // the same two roles.
    assertEquals(2, teamAPI.getMappableCaseRoles(context("clara"), identity, "OrderCase.xml").size)
  }

  @Test
  def updatesAndReadsTheCaseTeam(): Unit = {
    val caseId = startOrderCase("clara", newOrder("M-1"))
    // A pair (is in the case team, is case owner), both asked in the named user's own context.
    def membership(name: String) = (teamAPI.isInCaseTeam(context(name), user(name), caseId), teamAPI.isCaseOwner(context(name), user(name), caseId))
    // Before any team update, the starting user clara is both member and owner, and max is
    // neither.
    assertEquals(List((true, true), (false, false)), List(membership("clara"), membership("max")))

    // The tuples are (user or user role, case role, owner): clara and otto as Clerk with only
    // clara as owner, plus the Manager user role mapped to the Manager case role as owner.
    val team = TeamSupport.teamObject(Seq(("clara", "Clerk", true), ("otto", "Clerk", false)), Seq(("Manager", "Manager", true)))
    await("clara", teamAPI.updateCaseTeam(context("clara"), user("clara"), caseId, team))
    // max is not among the user mappings but is still member and owner, otto is a member without
    // ownership, and admin stays outside the team.
    assertEquals(List((true, true), (true, true), (true, false), (false, false)), List("clara", "max", "otto", "admin").map(membership))

    val readBack = teamAPI.getCaseTeam(context("clara"), user("clara"), caseId)
    val ctx = context("clara")
    val userRows = Core.retrieveByPath(ctx, readBack, "DynamicCaseManagement.UserToCaseRole_CaseTeam").asScala
    // The two user rows differ only in IsOwner, so comparing them as a set still checks both rows.
    assertEquals(Set(("Clerk", true), ("Clerk", false)), userRows.map(r => (value[String](r, "CaseRole"), value[Boolean](r, "IsOwner"))).toSet)
    assertEquals(1, Core.retrieveByPath(ctx, readBack, "DynamicCaseManagement.UserRoleToCaseRole_CaseTeam").size)
    // The team that was written and the team that was read back map to equal results.
    assertEquals(DravivoToMelletecAuthMapper.map(ctx, user("clara"), team), DravivoToMelletecAuthMapper.map(ctx, user("clara"), readBack))
  }

  @Test
  def plansADiscretionaryItem(): Unit = {
    val caseId = startOrderCase("clara", newOrder("M-2"))
    val items = caseManagement.discretionaryAPI.getDiscretionaryItems(context("clara"), user("clara"), caseId).asScala
    val item = items.head
    assertEquals(List("ExtraCheck", "di_extra_check", caseId, "OrderCase", "HumanTask"),
      List("Name", "DefinitionId", "ParentId", "ParentName", "PlanItemType").map(value[String](item, _)))
    val token = caseManagement.discretionaryAPI.planDiscretionaryItem(context("clara"), caseId, "ExtraCheck", "di_extra_check", caseId)
    await("clara", token)
    // The PlanItemId on the planning token is the TaskId of the ExtraCheck task that the planning
    // created.
    assertEquals(value[String](token, "PlanItemId"), value[String](tasks("clara", caseId)("ExtraCheck"), "TaskId"))
    // otto is not in this case's team, because the case was started without one, so listing the
    // discretionary items throws.
    assertThrows(classOf[Exception], () => caseManagement.discretionaryAPI.getDiscretionaryItems(context("otto"), user("otto"), caseId))
  }

  @Test
  def readsMilestonesAndTriggersUserEvents(): Unit = {
    val caseId = startOrderCase("clara", newOrder("M-3"))
    val milestones = caseManagement.milestonesAPI.getMilestones(context("clara"), user("clara"), caseId, true).asScala
    assertEquals(List("Approved" -> "Available"), milestones.map(m => value[String](m, "Name") -> value[String](m, "State")).toList)

    val userEvents = caseManagement.userEventAPI
    val escalate = userEvents.getAvailableUserEvents(context("clara"), user("clara"), caseId, true).asScala.toList
    assertEquals(List("Escalate"), escalate.map(value[String](_, "Name")))
    await("clara", userEvents.triggerUserEvent(context("clara"), caseId, value[String](escalate.head, "PlanItemId")))
    // After Escalate is triggered, the call with true returns nothing, while the call with false
    // still lists the event, now in state Completed.
    assertTrue(userEvents.getAvailableUserEvents(context("clara"), user("clara"), caseId, true).isEmpty)
    assertEquals(List("Completed"), userEvents.getAvailableUserEvents(context("clara"), user("clara"), caseId, false).asScala.map(value[String](_, "State")).toList)
    // For otto, a non-member, milestones come back empty instead of throwing, unlike discretionary
    // items.
    assertTrue(caseManagement.milestonesAPI.getMilestones(context("otto"), user("otto"), caseId, false).isEmpty)
  }

  @Test
  def listsTheCaseEventsInJournalOrder(): Unit = {
    val caseId = startOrderCase("clara", newOrder("M-4"))
    caseManagement.caseAPI.enableDebugMode(user("clara"), caseId)
    val events = caseManagement.systemAPI.getEvents(context("clara"), user("clara"), caseId).asScala.toList
    val offsets = events.map(value[Long](_, "Offset"))
    assertEquals(offsets.sorted, offsets)
    // Sequence numbers run 1, 2, …, n with no gaps, in the same order as the ascending offsets.
    assertEquals((1 to events.size).map(_.toLong).toList, events.map(value[Long](_, "Sequence")))
    assertEquals("CaseDefinitionApplied", value[String](events.head, "EventType"))
    assertEquals(2, events.count(value[String](_, "EventType") == "CaseModified"))
    assertTrue(value[String](events.last, "RawData").startsWith("{"))
  }
}
