/*
 * Checks how case state is mirrored into platform objects: case file values become entity objects
 * tracked per case, the sink keeps its offset in mx_offset, an ended case drops its tracker, and
 * platform user changes reach the case tenant. newSink builds a further EntityCaseFileEventSink
 * over the running system's query database, which lets a test either feed events straight into a
 * batch or start a sink from the stored offset.
 */
package org.melletec.dravivo

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.IDravivoObject
import org.apache.pekko.persistence.query.Sequence
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.melletec.cmmn.actorapi.event.CaseDefinitionApplied
import org.melletec.cmmn.actorapi.event.file.CaseFileItemCreated
import org.melletec.cmmn.actorapi.event.plan.{PlanItemTransitioned, PlanItemType}
import org.melletec.cmmn.instance.{Path, State, Transition}
import org.melletec.dravivo.TestSupport._
import org.melletec.dravivo.data.entity.{DravivoEntityListener, EntityCaseFileEventSink}
import org.melletec.dravivo.data.jdbc.DravivoSupportStore
import org.melletec.infrastructure.cqrs.ModelEventEnvelope
import org.melletec.json.{Value, ValueMap}
import org.melletec.persistence.querydb.materializer.cases.CaseReader
import org.melletec.persistence.querydb.materializer.slick.{QueryDBWriter, SlickQueryDBTransaction}

import java.time.Instant
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._

class MirrorTest {
  private val cm = caseManagement

  /**
   * The text is bound as an XPath variable instead of being spliced in; $$ yields a literal dollar
   * inside the s-interpolator.
   */
  private def count(entity: String, attribute: String, text: String): Int =
    Core.createXPathQuery(s"//$entity[$attribute=$$value]").setVariable("value", text).execute(Core.createSystemContext()).size

  private def newSink(): EntityCaseFileEventSink = {
    // The sink's storage is a QueryDBWriter with SlickQueryDBTransaction mixed in, whose writer
    // comes from the running system's query database.
    val storage = new QueryDBWriter(cm.caseSystem.queryDB) with SlickQueryDBTransaction { override val writer: QueryDBWriter = cm.caseSystem.queryDB.writer() }
    new EntityCaseFileEventSink(cm.caseSystem, Core.createSystemContext(), storage, new DravivoEntityListener(cm.caseSystem),
      new DravivoSupportStore(cm.caseSystem.config.melletec.persistence), CaseReader.lastModifiedRegistration)
  }

  @Test
  def mirrorsTheCaseFileAndStoresTrackerAndOffset(): Unit = {
    val order = newOrder("F-1", 12.25)
    val caseId = startOrderCase("clara", order)
    val tracked = cm.caseAPI.getCaseInstanceContext(context("clara"), user("clara"), caseId, "Example.Order", null)
    assertEquals(order.getId, tracked.getId)
    assertEquals(0, new java.math.BigDecimal("12.25").compareTo(value[java.math.BigDecimal](tracked, "Amount")))
    // Each tracking row joins object id, entity type and case file path; the single row shows the
    // root Order tracked at path root.
    assertEquals(List(s"${order.getId.toLong}:Example.Order:root"),
      StartTest.query(s"""select mx_object_id || ':' || mx_object_type || ':' || path from "dynamiccasemanagement$$mx_casefile_tracking" where case_instance_id = '$caseId'"""))
    // The stored offset is expected to equal the highest offset among this case's events.
    val lastOffset = cm.systemAPI.getEvents(context("clara"), user("clara"), caseId).asScala.map(value[Long](_, "Offset")).max
    val offsetObject = Core.createXPathQuery("//DynamicCaseManagement.mx_offset[Name=$value]").setVariable("value", "DravivoEntityCaseFileEventSink")
      .execute(Core.createSystemContext()).get(0)
    assertEquals(lastOffset, value[Long](offsetObject, "OffsetValue"))

    // Declared with def so each use queries again.
    def counts = List(count("Example.Order", "Reference", "F-1"), count("DynamicCaseManagement.mx_offset", "Name", "DravivoEntityCaseFileEventSink"))
    assertEquals(List(1, 1), counts)
    // A new sink resumes from the stored offset; after starting it and a second's pause there is
    // still one Order and one offset row, so resuming creates no duplicates.
    val restarted = newSink()
    assertEquals(Sequence(lastOffset), Await.result(restarted.getOffset, Duration("5s")))
    restarted.start()
    Thread.sleep(1000)
    assertEquals(List(1, 1), counts)
  }

  @Test
  def createsObjectsForAMapWithoutIdAndUpdatesOneWithId(): Unit = {
    // The case starts without input, so its case file is filled only from the Review task's JSON
    // output.
    def completeReviewOfANewCase(output: String): String = {
      val token = cm.caseAPI.startCase(context("clara"), "OrderCase", null, null, null)
      await("clara", token)
      val caseId = value[String](token, "CaseInstanceId")
      await("clara", cm.taskAPI.completeHumanTaskJSONString(context("clara"), user("clara"), value[String](tasks("clara", caseId)("Review"), "TaskId"), caseId, output))
      caseId
    }
    // A map without "id" creates a new Order, and the nested map under the association name
    // creates a linked Customer; non-ASCII text must survive the round trip.
    val caseId = completeReviewOfANewCase("""{"root": {"Reference": "F-2 für Jürgen", "Quantity": 4, "Example.Order_Customer": {"Name": "Bob"}}}""")
    val order = cm.caseAPI.getCaseInstanceContext(context("clara"), user("clara"), caseId, "Example.Order", null)
    assertEquals(("F-2 für Jürgen", 4), (value[String](order, "Reference"), value[Integer](order, "Quantity").intValue()))
    val customers = Core.retrieveByPath(Core.createSystemContext(), order, "Example.Order_Customer").asScala
    assertEquals(List("Bob"), customers.map(value[String](_, "Name")).toList)

    val existing = newOrder("F-3", 2.5)
    // A map with the "id" of an existing Order updates that object in place: Amount 2.5 becomes
    // 13.
    completeReviewOfANewCase(s"""{"root": {"id": ${existing.getId.toLong}, "Amount": 13}}""")
    assertEquals(0, java.math.BigDecimal.valueOf(13).compareTo(value[java.math.BigDecimal](existing, "Amount")))
  }

  @Test
  def dropsTheTrackerOfAnEndedCaseAndRefusesAnIdOfAnotherType(): Unit = {
    val sink = newSink()
    // The OrderCase definition of the platform tenant is read so that a CaseDefinitionApplied
    // event can be fed by hand.
    val definition = cm.caseSystem.config.repository.DefinitionProvider.read(null, CaseManagement.DRAVIVO_TENANT_ID, "OrderCase").getFirstCase
    // Every envelope reuses sequence 1 and case-1; only handleEvent is exercised here, not offset
    // storage.
    def envelope(event: AnyRef) = new ModelEventEnvelope(Sequence(1), "case-1", 1, event, Instant.now())
    val batch = sink.createBatch("case-1")
    batch.handleEvent(envelope(new CaseDefinitionApplied("case-1", "OrderCase", definition)))
    val customer = Core.instantiate(Core.createSystemContext(), "Example.Customer")
    val wrongId = new ValueMap().put("id", Value.convert(customer.getId.toLong))
    // The id belongs to a Customer while the item lines[0] is created, and the batch refuses it
    // with a RuntimeException.
    val refused = assertThrows(classOf[RuntimeException], () => batch.handleEvent(envelope(new CaseFileItemCreated("case-1", Path.untrimmed("lines[0]"), wrongId))))
    assertTrue(refused.getMessage.contains("cannot be updated with id"))

    // Moving the case plan to Terminated ends the case, so clearTracker finds nothing for case-1,
    // whereas case-2, whose batch was only created, still has one.
    batch.handleEvent(envelope(new PlanItemTransitioned("case-1", "case-1", "OrderCase", PlanItemType("CasePlan"), State.Terminated, State.Active, Transition.Terminate)))
    assertTrue(sink.clearTracker("case-1").isEmpty)
    sink.createBatch("case-2")
    assertTrue(sink.clearTracker("case-2").nonEmpty)
  }

  @Test
  def sendsPlatformUserChangesToTheTenant(): Unit = {
    val admin = context("admin")
    // Declared with def so the tenant's user map is read afresh after each commit.
    def tenantUsers = cm.caseSystem.engine.tenant(CaseManagement.DRAVIVO_TENANT_ID).get.users
    val otto = user("otto").getDravivoObject
    // Renaming a platform user replaces the tenant user under the new name; a user without roles
    // arrives with no roles, not owner and enabled.
    otto.setValue(admin, "Name", "otto2")
    Core.commit(admin, otto)
    assertFalse(tenantUsers.contains("otto"))
    assertEquals((Set.empty[String], false, true), tenantUsers("otto2") match { case u => (u.roles, u.isOwner, u.enabled) })

    val adminUser = user("admin").getDravivoObject
    // Committing the admin user makes the tenant user carry the name Administrator and owner
    // status.
    adminUser.setValue(admin, "Active", true)
    Core.commit(admin, adminUser)
    assertEquals(("Administrator", true), (tenantUsers("admin").name, tenantUsers("admin").isOwner))

    // Deleting the platform user removes it from the tenant.
    Core.delete(admin, otto)
    assertFalse(tenantUsers.contains("otto2"))

    val nina = Core.instantiate(admin, "System.User")
    nina.setValue(admin, "Name", "nina")
    // The role is linked by its id, looked up by name.
    nina.setValue(admin, "System.UserRoles", Core.createXPathQuery("//System.UserRole[Name=$value]").setVariable("value", "Clerk").execute(admin).get(0).getId)
    Core.commit(admin, nina)
    assertEquals(Set("Clerk"), tenantUsers("nina").roles)
  }
}
