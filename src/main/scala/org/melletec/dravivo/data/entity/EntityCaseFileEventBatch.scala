/*
 * Mirrors the case file events of one case instance into Dravivo objects. Changed objects are
 * queued, then committed together with the stream offset. handleEvent routes three kinds of event.
 * A case definition stores the case file model, and possibly a root type, in the CaseFileTracker.
 * A created case file item becomes a fetched or newly built object graph. A case plan that
 * completes, terminates or fails clears the tracker through the sink. Objects that are built or
 * changed gather in tracker.mxTBCommitted and are written only when commit receives a CaseModified
 * event. For a given case, CaseDefinitionApplied must be handled before any CaseFileItemCreated,
 * because the upsert reads the stored definition.
 */
package org.melletec.dravivo.data.entity

import scala.jdk.CollectionConverters._
import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.dispatch.ExecutionContexts
import org.apache.pekko.persistence.query.{NoOffset, Sequence}
import org.melletec.actormodel.message.event.CommitEvent
import org.melletec.cmmn.actorapi.event.file._
import org.melletec.cmmn.actorapi.event.plan.PlanItemTransitioned
import org.melletec.cmmn.actorapi.event.{CaseDefinitionApplied, CaseModified}
import org.melletec.cmmn.definition.CaseDefinition
import org.melletec.cmmn.instance.{Path, State}
import org.melletec.infrastructure.cqrs.ModelEventEnvelope
import org.melletec.json.{Value, ValueList, ValueMap}
import org.melletec.dravivo.data.jdbc.{CaseFileTrackingRecord, DravivoSupportStore}
import org.melletec.persistence.infrastructure.lastmodified.LastModifiedRegistration
import org.melletec.persistence.querydb.materializer.{QueryDBEventBatch, QueryDBStorage}
import org.melletec.persistence.querydb.materializer.slick.SlickQueryDBTransaction

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import scala.concurrent.{Await, ExecutionContext}
import scala.concurrent.duration.DurationInt

/**
 * State carried from event to event, such as the case file definition, the root type and the
 * pending objects, lives in tracker rather than in fields of this class.
 */
class EntityCaseFileEventBatch(val sink: EntityCaseFileEventSink, override val persistenceId: String, val tracker: CaseFileTracker,
                               val dravivoSupportStore: DravivoSupportStore, val storage: QueryDBStorage with SlickQueryDBTransaction, val context: IContext,
                               val entityListener: DravivoEntityListener, lastModifiedRegistration: LastModifiedRegistration
                              ) extends QueryDBEventBatch with LazyLogging {

  /**
   * The persistence id is used as the case instance id, which keys tracking records and error
   * messages.
   */
  val caseInstanceId: String = persistenceId

  implicit val ec: ExecutionContext = ExecutionContexts.global()

  override def handleEvent(envelope: ModelEventEnvelope) = {
    envelope.event match {
      case event: CaseDefinitionApplied => registerToDravivoEntityListener(event.getActorId, event.getCaseName ,event.getDefinition)
      case createdItem: CaseFileItemCreated => upsertCreatedItemInDravivo(createdItem.getPath, createdItem.getIndex, createdItem.getValue)
      // Clear the entity entries from the trackers
      case event: PlanItemTransitioned if (event.getType.isCasePlan && (event.getCurrentState == State.Completed || event.getCurrentState == State.Terminated || event.getCurrentState == State.Failed)) =>
        // Only the case plan itself reaching Completed, Terminated or Failed clears the tracker;
        // transitions of other plan items fall through to the ignore case.
        clearTracker(event.getActorId)
      // Every other event, including other case file events, is ignored by this batch.
      case _ =>
    }
  }

  /**
   * The caseInstanceId parameter shadows the field and is only logged. A typeRef ending in the
   * eight-character suffix .mx.type also names the root object type, e.g. Module.Order.mx.type
   * gives Module.Order.
   */
  private def registerToDravivoEntityListener(caseInstanceId: String, caseName: String, definition: CaseDefinition): Unit = {

    val fileModel = definition.getCaseFileModel.getElement
    val typeRef = fileModel.getAttributeNS("org.melletec","typeRef")
    // Stored before the suffix check, so a definition without the suffix still enables later
    // upserts.
    tracker.caseFileDefinition = Some(definition.getCaseFileModel)

    if (typeRef.endsWith(".mx.type")) {
      logger.info("Casefile {} to Dravivo: {}",  caseInstanceId, typeRef)
      val dravivoObjectName = typeRef.substring(0, typeRef.length - 8)
      tracker.rootCaseFileType = Some(dravivoObjectName)
    }
  }

  /**
   * Fails without a prior CaseDefinitionApplied. The object type is the toString of the item
   * definition found by the path's name. Only a map value builds objects; a list is logged and
   * skipped even when non-empty, and any other value is only logged.
   */
  private def upsertCreatedItemInDravivo(path: Path, index: Int, value: Value[_]): Unit = {

    val caseFileDefinition = tracker.caseFileDefinition.getOrElse(throw new RuntimeException("EntityCaseFileEventBatch upsert expects a casefile definition of the CaseDefinitionApplied event of case " + caseInstanceId))
    val foundDef = caseFileDefinition.findCaseFileItem(path.getName)
    val dravivoObjectType = foundDef.getCaseFileItemDefinition.toString
    logger.info("Upsert CaseFile to Dravivo: {} : {} : {} : {}", dravivoObjectType, foundDef.toString, foundDef.getCaseFileItemDefinition.getId, foundDef.getMultiplicity.toString)

    value match {
      case list: ValueList =>
        {
          logger.warn("Found a list {}, no upsert",  list.toString)
          if (!list.asList().isEmpty)
          {
            logger.warn("How to process this list ?, no upsert")
          }
        }
      // No parent object is given, so the path string passed as parent field links nothing.
      case _: ValueMap => fetchOrInsertTrackedDravivoObject(context, caseInstanceId, path, index, dravivoObjectType, None, Some(path.toString), value.asMap())
      case _ => logger.warn("Found {}", value)
    }

  }

  /**
   * Looks up a tracking record for case id plus path string, blocking up to 21 seconds. A hit
   * returns the object already stored in Dravivo, so replaying the same event creates no
   * duplicate. On a miss it builds the object graph and records the new root's id, type, case,
   * path and index. Returns null when nothing was created.
   */
  private def fetchOrInsertTrackedDravivoObject(context: IContext, caseInstanceId: String, path: Path, itemIndex: Int, dravivoObjectType: String, parentObjectId: Option[IDravivoIdentifier], parentField: Option[String], value: Value[_]): IDravivoObject = {

    logger.info("CaseFile to Entity: FetchOrInsert: {}, {}, {}, {}, {}, {}", caseInstanceId, path, itemIndex, dravivoObjectType, parentObjectId, value.toString)
    // Fetch an object that was created in Dravivo, which otherwise causes a duplicate
    val trackedObject = Await.result(dravivoSupportStore.getTrackerPath(caseInstanceId, path.toString), 21.seconds)

    if (!trackedObject.isEmpty) {
      // Retrieve existing object from Dravivo
      trackedObject.map(found => {
        // The stored numeric id is turned back into an identifier and loaded in the given context;
        // the event's value is not applied to the found object.
        Core.retrieveId(context, Core.createDravivoIdentifier(found.mxObjectId))
      }).get
    } else {
      // Create a new Dravivo object
      val parentId = parentObjectId.map(mxObjectId => Core.retrieveId(context, mxObjectId))
      val mxObject = createDravivoObject(context, dravivoObjectType, path, parentId, parentField, value.asMap())

      if (mxObject != null) {
        // Only this top-level object gets a tracking record; nested children built by
        // createDravivoObject are not tracked here.
        val caseFileTrackingRecord = CaseFileTrackingRecord(mxObject.getId.toLong, mxObject.getId.getObjectType, caseInstanceId, path.toString, itemIndex)
        // The tracking row is stored right away, before the queued Dravivo objects are committed
        // in commit.
        Await.result(dravivoSupportStore.storeTracker(caseFileTrackingRecord), 21.seconds)
        mxObject
      } else {
        logger.info("No mxObject created for {}, {}, {}, {}, {}, {}", caseInstanceId, path, itemIndex, dravivoObjectType, parentObjectId, value.toString)
        null
      }
    }
  }

  /**
   * Builds or loads one object from json and recurses into nested maps and lists. Every touched
   * object is added to tracker.mxTBCommitted instead of being committed. Returns null when json is
   * null or the type is not persistable. Throws when an id names an incompatible type or cannot be
   * retrieved.
   */
  private def createDravivoObject(context: IContext, dravivoObjectType: String, path: Path, parentObject: Option[IDravivoObject], parentField: Option[String], json: ValueMap): IDravivoObject = {
    val mxMeta = Core.getMetaObject(dravivoObjectType)

    if (json != null && mxMeta.isPersistable) { // Returns null if there is no json or the object type is not persistable

      var mxObjectChild: IDravivoObject = null

      // Either retrieve Id and update the object or create an Object
      // This needs also be done for the children

      if (json.has("id")) {
        // If an ID has been passed, we only update this ID
        val idToFind = Core.createDravivoIdentifier(json.read("id").getValue.asInstanceOf[Long])
        // Rejects the id unless its type equals the requested type or Core.isSubClassOf accepts
        // the requested type with it.
        if (!idToFind.getObjectType.equals(dravivoObjectType) && !Core.isSubClassOf(dravivoObjectType, idToFind.getObjectType)) {
          logger.warn("The id requested of DravivoObjectType {} is of another type {}", dravivoObjectType, idToFind.getObjectType)
          throw new RuntimeException("Dravivo object " + dravivoObjectType + " cannot be updated with id " + idToFind + " of type " + idToFind.getObjectType)
        }

        // Run a retrieveId and update the mxObject

        mxObjectChild = Core.retrieveId(context, idToFind)

        if (mxObjectChild == null) {
          throw new RuntimeException("Dravivo object " + dravivoObjectType + " was not able to retrieve " + idToFind);
        }
      } else {
        // A new object is linked to its parent by the json field name. If the child has a member
        // of that name, it points to the parent. Otherwise the parent's member of that name points
        // to the child, and the parent is queued too.
        val mxObjectNew = Core.instantiate(context, dravivoObjectType)
        parentObject.map { parent => parentField.map { field =>
          if (mxObjectNew.hasMember(field))
            mxObjectNew.setValue(context, field, parent.getId)
          else
          {
            parent.setValue(context, field, mxObjectNew.getId)
            tracker.mxTBCommitted.add(parent)
          }
        }
        }

        // Queued even when json holds no settable fields, so a new empty object is still
        // committed.
        tracker.mxTBCommitted.add(mxObjectNew)
        mxObjectChild = mxObjectNew
      }

      for (field <- json.fieldNames.asScala) {

        // Fields whose names start with System are never copied.
        if (!field.startsWith("System")) {
          val fieldValue = json.get(field)
          // When reached from an upsert this is always set, since upsertCreatedItemInDravivo
          // already fails without a definition.
          val definition = tracker.caseFileDefinition.get
          // Handle primitives
          if (fieldValue.isPrimitive && !(field.equals("id") || field.equals("objectType"))) {
            // The runtime type of the current value picks the conversion; a field that is still
            // null falls to the default case.
            val currentValue: AnyRef = mxObjectChild.getValue(context, field)
            currentValue match {
              case timestamp: java.util.Date => {
                // Date fields expect an ISO date-time string with offset or zone; the parsed
                // instant is compared with the stored Date.
                val createdDate: OffsetDateTime = OffsetDateTime.parse(fieldValue.getValue.asInstanceOf[String], DateTimeFormatter.ISO_DATE_TIME)
                val convertedToDate = java.util.Date.from(createdDate.toInstant)
                if (!convertedToDate.equals(timestamp))
                  mxObjectChild.setValue(context, field, convertedToDate)

                // The object is queued for every primitive field, whether or not the value
                // changed.
                tracker.mxTBCommitted.add(mxObjectChild)
              }
              case _: java.math.BigDecimal => {
                // Decimals pass through a double, so 12.5 becomes BigDecimal.valueOf(12.5).
                // BigDecimal.equals also compares scale, so a stored 12.50 against 12.5 counts as
                // changed.
                val theFieldValue = fieldValue.getValue.asInstanceOf[Number].doubleValue
                val theFieldValueAsBD = java.math.BigDecimal.valueOf(theFieldValue)
                if (!theFieldValueAsBD.equals(currentValue))
                  mxObjectChild.setValue(context, field, theFieldValueAsBD)

                tracker.mxTBCommitted.add(mxObjectChild)
              }
              case _ => {
                // Else take the value
                if (!fieldValue.getValue.equals(currentValue))
                  mxObjectChild.setValue(context, field, fieldValue.getValue)

                tracker.mxTBCommitted.add(mxObjectChild)
              }
            }
          }
          else if (fieldValue.isMap()) {
            // Get all entity instances
            val caseFileItemToCreate = definition.findCaseFileItem(field)

            // Adjust if this is from the Entity side created
            if (caseFileItemToCreate == null)
              logger.debug("Cannot find casefile item definition for {}, thus not creating additional dravivo objects", field)
            else {
              // The nested item is looked up by the field name, and its item definition's name,
              // not toString, gives the child type. The current object becomes the parent.
              val pathToPass = Path.untrimmed(caseFileItemToCreate.getId)

              val dravivoObjectTypeToCreate = caseFileItemToCreate.getCaseFileItemDefinition.getName
              createDravivoObject(context, dravivoObjectTypeToCreate, pathToPass, Some(mxObjectChild), Some(field), fieldValue.asMap())
            }
          }
          else if (fieldValue.isList) {
            // Get all entity instances
            fieldValue.asList().asScala.foreach(foundValue => {
              // Each list element is built as its own child, linked through the same field; every
              // element is read with asMap.
              val caseFileItemToCreate = definition.findCaseFileItem(field)

              // Adjust if this is from the Entity side created
              if (caseFileItemToCreate == null)
                logger.debug("Cannot find casefile item definition for {}, thus not creating additional dravivo objects", field)
              else {
                val pathToPass = Path.untrimmed(caseFileItemToCreate.getId)

                val dravivoObjectTypeToCreate = caseFileItemToCreate.getCaseFileItemDefinition.getName
                createDravivoObject(context, dravivoObjectTypeToCreate, pathToPass, Some(mxObjectChild), Some(field), foundValue.asMap())
              }
            })
          }
        }
      }

      mxObjectChild
    } else {
      logger.info("{} persistable: {} will not be stored", dravivoObjectType, mxMeta.isPersistable)
      null
    }
  }

  /**
   * Clearing is delegated to the sink by case instance id.
   */
  private def clearTracker(caseInstanceId: String): Unit = {
    sink.clearTracker(caseInstanceId)
  }

  /**
    * A commit to the database has happened. At this point the offset is stored and the pending Dravivo objects are committed.
    */
  override def commit(envelope: ModelEventEnvelope, transactionEvent: CommitEvent): Unit = {
    // Only CaseModified flushes the queue; other commit events leave the queued objects in place.
    transactionEvent match {
      case modified: CaseModified =>
        try {
          // A Sequence offset gives its value, and NoOffset stands for 0; any other offset kind
          // aborts the commit.
          val offsetLong: Long = envelope.offset match {
            case seq: Sequence => seq.value
            case NoOffset => 0L
            case _ => {
              logger.error("Commit with an envelope.offset {} that is not processable, expecting Sequence()", envelope.offset)
              throw new IllegalArgumentException("Commit with an envelope.offset " + envelope.offset + " that is not processable, expecting Sequence()" );
            }
          }
          // Add the offset information to the object to be updated or inserted
          tracker.mxTBCommitted.add(org.melletec.dravivo.data.EntityBasedOffsetStore.getOffsetDravivoObject(context, EntityCaseFileEventSink.offsetName, offsetLong))

          // Commit to Dravivo
          Core.commit(context, tracker.mxTBCommitted.toList.asJava)

          // Cleared only after Core.commit returns. If the commit fails, the queued objects stay
          // in the tracker and are logged before the exception is rethrown.
          tracker.mxTBCommitted.clear()

          // Last-modified handling runs only after the Dravivo commit succeeded.
          lastModifiedRegistration.handle(modified)
        } catch {
          case any: Throwable =>
            logger.error("ISSUE: " + any.getMessage + " : tb committed objects: " + tracker.mxTBCommitted.toList, any)
            throw any;
        }
      case other => logger.warn("commit unexpectedly receives a commit event of type {}. This event is ignored.", other.getClass.getName)
    }
  }
}
