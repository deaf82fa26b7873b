// Stand-in for the case engine: writing commands as JSON and reading them back
package org.melletec.infrastructure.serialization

import com.fasterxml.jackson.core.JsonGenerator
import org.melletec.actormodel.identity.{CaseUserIdentity, Origin, PlainCaseUserIdentity}
import org.melletec.cmmn.actorapi.command.{CaseCommand, StartCase}
import org.melletec.cmmn.actorapi.command.casefile.CreateCaseFileItem
import org.melletec.cmmn.actorapi.command.debug.SwitchDebugMode
import org.melletec.cmmn.actorapi.command.plan.{AddDiscretionaryItem, GetDiscretionaryItems, MakeCaseTransition, MakePlanItemTransition}
import org.melletec.cmmn.actorapi.command.team.{CaseTeam, CaseTeamTenantRole, CaseTeamUser, SetCaseTeam}
import org.melletec.cmmn.definition.{CaseDefinition, DefinitionsDocument}
import org.melletec.cmmn.instance.{Path, Transition}
import org.melletec.humantask.actorapi.command._
import org.melletec.json.{Value, ValueList, ValueMap}

import scala.jdk.CollectionConverters._

trait MelletecSerializable {
  /**
   * Writes this object as one JSON value.
   */
  def writeThisObject(g: JsonGenerator): Unit
}

/**
 * The keys of a serialized object: {"manifest": ..., "content": ...}.
 */
sealed abstract class Fields(val name: String) {
  override def toString: String = name
}

object Fields {
  object manifest extends Fields("manifest")
  object content extends Fields("content")
}

class MelletecSerializer

object MelletecSerializer {
  import JsonFields._

  /**
   * The simple class name of the object.
   */
  def getManifestString(obj: MelletecSerializable): String = obj.getClass.getSimpleName

  private val readers: Map[String, ValueMap => CaseCommand] = Map(
    "StartCase" -> (c => new StartCase(text(c, "tenant"), user(c.get("user")), text(c, "caseInstanceId"), definition(c.get("definition")),
      map(c.get("input")), team(c.get("team")), c.get("debug").getValue.asInstanceOf[Boolean])),
    "CreateCaseFileItem" -> (c => new CreateCaseFileItem(user(c.get("user")), text(c, "caseInstanceId"), c.get("value"),
      Option(text(c, "path")).map(Path.untrimmed).orNull)),
    "SwitchDebugMode" -> (c => new SwitchDebugMode(user(c.get("user")), text(c, "caseInstanceId"), c.get("debugMode").getValue.asInstanceOf[Boolean])),
    "MakeCaseTransition" -> (c => new MakeCaseTransition(user(c.get("user")), text(c, "caseInstanceId"), Transition.valueOf(text(c, "transition")))),
    "MakePlanItemTransition" -> (c => new MakePlanItemTransition(user(c.get("user")), text(c, "caseInstanceId"), text(c, "planItemId"),
      Transition.valueOf(text(c, "transition")))),
    "AddDiscretionaryItem" -> (c => new AddDiscretionaryItem(user(c.get("user")), text(c, "caseInstanceId"), text(c, "name"),
      text(c, "definitionId"), text(c, "parentId"), text(c, "planItemId"))),
    "GetDiscretionaryItems" -> (c => new GetDiscretionaryItems(user(c.get("user")), text(c, "caseInstanceId"))),
    "SetCaseTeam" -> (c => new SetCaseTeam(user(c.get("user")), text(c, "caseInstanceId"), team(c.get("team")))),
    "CompleteHumanTask" -> (c => new CompleteHumanTask(user(c.get("user")), text(c, "caseInstanceId"), text(c, "taskId"), map(c.get("output")))),
    "ClaimTask" -> (c => new ClaimTask(user(c.get("user")), text(c, "caseInstanceId"), text(c, "taskId"))),
    "RevokeTask" -> (c => new RevokeTask(user(c.get("user")), text(c, "caseInstanceId"), text(c, "taskId"))),
    "AssignTask" -> (c => new AssignTask(user(c.get("user")), text(c, "caseInstanceId"), text(c, "taskId"), user(c.get("assignee")))),
    "DelegateTask" -> (c => new DelegateTask(user(c.get("user")), text(c, "caseInstanceId"), text(c, "taskId"), user(c.get("delegate"))))
  )

  /**
   * Rebuilds the command from {"manifest": ..., "content": {...}}, with its correlation id.
   */
  def deserialize(json: ValueMap): AnyRef = {
    val manifest = text(json, Fields.manifest.toString)
    val reader = readers.getOrElse(manifest, throw new IllegalArgumentException(s"Cannot deserialize an object with manifest '$manifest'"))
    val content = map(json.get(Fields.content.toString))
    if (content == null) throw new IllegalArgumentException(s"The $manifest has no content")
    val command = reader(content)
    Option(text(content, "correlationId")).foreach(command.withCorrelationId)
    command
  }
}

/**
 * The JSON forms of the values commands carry.
 */
private[melletec] object JsonFields {

  def text(json: ValueMap, key: String): String = json.get(key) match {
    case null => null
    case value => value.getValue.asInstanceOf[String]
  }

  def map(value: Value[_]): ValueMap = if (value != null && value.isMap()) value.asMap() else null

  private def texts(values: Iterable[String]): ValueList = {
    val list = new ValueList()
    values.foreach(v => list.add(Value.convert(v)))
    list
  }

  private def textSet(value: Value[_]): Set[String] =
    if (value == null || !value.isList) Set.empty else value.asList().asScala.map(_.getValue.asInstanceOf[String]).toSet

  def user(user: CaseUserIdentity): Value[_] =
    if (user == null) Value.NULL
    else new ValueMap().plainPut("id", user.id).plainPut("origin", user.origin.name).put("tenantRoles", texts(user.tenantRoles))

  def user(value: Value[_]): CaseUserIdentity = map(value) match {
    case null => null
    case json => PlainCaseUserIdentity(text(json, "id"), Origin.valueOf(text(json, "origin")), textSet(json.get("tenantRoles")))
  }

  def team(team: CaseTeam): Value[_] = {
    if (team == null) return Value.NULL
    val json = new ValueMap()
    team.users.foreach(u => json.withArray("users").add(new ValueMap().plainPut("userId", u.userId).plainPut("origin", u.origin.name)
      .put("caseRoles", texts(u.caseRoles)).plainPut("isOwner", u.isOwner)))
    team.roles.foreach(r => json.withArray("tenantRoles").add(new ValueMap().plainPut("tenantRoleName", r.tenantRoleName())
      .put("caseRoles", texts(r.caseRoles())).plainPut("isOwner", r.isOwner)))
    json
  }

  def team(value: Value[_]): CaseTeam = map(value) match {
    case null => null
    case json =>
      val users = json.withArray("users").asList().asScala.map(_.asMap()).map(u => CaseTeamUser(text(u, "userId"),
        Origin.valueOf(text(u, "origin")), textSet(u.get("caseRoles")), u.get("isOwner").getValue.asInstanceOf[Boolean]))
      val roles = json.withArray("tenantRoles").asList().asScala.map(_.asMap()).map(r => CaseTeamTenantRole(text(r, "tenantRoleName"),
        textSet(r.get("caseRoles")), r.get("isOwner").getValue.asInstanceOf[Boolean]))
      CaseTeam(users.toSeq, Seq.empty, roles.toSeq)
  }

  /**
   * The case's id and the XML text of its definitions document.
   */
  def definition(definition: CaseDefinition): Value[_] =
    if (definition == null) Value.NULL
    else new ValueMap().plainPut("id", definition.getId).plainPut("source", definition.getDefinitionsDocument.getSource)

  def definition(value: Value[_]): CaseDefinition = map(value) match {
    case null => null
    case json =>
      val document = DefinitionsDocument.parse(text(json, "source"))
      document.getCases.find(_.getId == text(json, "id")).getOrElse(document.getFirstCase)
  }
}
