// Stand-in for the platform runtime: the facade over settings, logging, domain model, object store and actions
package com.dravivo.core

import com.dravivo.core.conf.Configuration
import com.dravivo.core.objectmanagement.member.{DravivoAutoNumber, DravivoMember, DravivoObjectReference, DravivoObjectReferenceSet}
import com.dravivo.core.objectmanagement.{DomainModel, DravivoIdentifier, DravivoObject, MetaObject}
import com.dravivo.logging.{ILogNode, Slf4jLogNode}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, IUser, UserAction}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.{ConcurrentHashMap, ConcurrentSkipListMap}
import scala.jdk.CollectionConverters._
import scala.util.Using

object Core {
  private val logger = getLogger("Core")
  private val ChangedBy = "System.changedBy"

  @volatile private var configuration: Configuration = _
  @volatile private var domain: DomainModel = new DomainModel
  @volatile private var userDatabase: UserDatabase = _
  private val store = new ConcurrentSkipListMap[java.lang.Long, DravivoObject]()
  private val lastId = new AtomicLong()
  private val autoNumbers = new ConcurrentHashMap[String, AtomicLong]()
  private val listeners = new ListenersRegistry
  private val userActions = new UserActions

  /**
   * Loads the settings and the domain model (platform entities, the classpath resource
   * DynamicCaseManagement.domain, the .domain files in <basePath>/model), creates
   * the roles and users the settings list. Calling it again starts afresh.
   */
  def start(settings: Path): Unit = synchronized {
    val conf = Configuration.load(settings)
    val model = new DomainModel
    model.load("platform", DomainModel.SystemDomain)
    Option(getClass.getClassLoader.getResourceAsStream("DynamicCaseManagement.domain")) match {
      case Some(in) => model.load("DynamicCaseManagement.domain", Using.resource(in)(s => new String(s.readAllBytes(), StandardCharsets.UTF_8)))
      case None => logger.warn("No DynamicCaseManagement.domain on the classpath")
    }
    val modelDir = conf.getBasePath.resolve("model")
    if (Files.isDirectory(modelDir)) Using.resource(Files.list(modelDir)) { files =>
      files.iterator.asScala.filter(_.toString.endsWith(".domain")).toList.sorted
        .foreach(file => model.load(file.toString, Files.readString(file)))
    }
    model.link()

    userActions.stopQueues()
    listeners.clear()
    store.clear()
    lastId.set(0)
    autoNumbers.clear()
    configuration = conf
    domain = model
    userDatabase = new UserDatabase(conf)
    createRolesAndUsers(conf)
    logger.info(s"Started with settings $settings, base path ${conf.getBasePath}")
  }

  private def createRolesAndUsers(conf: Configuration): Unit = {
    val context = createSystemContext()
    val roles = scala.collection.mutable.LinkedHashMap[String, IDravivoObject]()
    def role(name: String) = roles.getOrElseUpdate(name, {
      val role = instantiate(context, "System.UserRole")
      role.setValue(context, "Name", name)
      role
    })
    conf.roleNames.foreach(role)
    val users = conf.users.map { setting =>
      // a user with a full name is an Administration.Account, one without a plain System.User
      val user = instantiate(context, if (setting.fullName == null) "System.User" else "Administration.Account")
      user.setValue(context, "Name", setting.name)
      if (setting.fullName != null) user.setValue(context, "FullName", setting.fullName)
      if (setting.fullName != null) user.setValue(context, "Email", setting.email)
      user.setValue(context, "Active", true)
      setting.roles.foreach(name => user.setValue(context, "System.UserRoles", role(name).getId))
      user
    }
    commit(context, (roles.values ++ users).toList.asJava)
  }

  def createSystemContext(): IContext = new DravivoContext(null)

  def createContext(user: IUser): IContext = new DravivoContext(user)

  def getLogger(name: String): ILogNode = new Slf4jLogNode(name)

  def getConfiguration(): Configuration = {
    val conf = configuration
    if (conf == null) throw new IllegalStateException("The platform is not started (Core.start)")
    conf
  }

  def isInDevelopment: Boolean = getConfiguration().developmentMode

  def getLicenseInformation: LicenseInformation = new LicenseInformation

  def getListenersRegistry: ListenersRegistry = listeners

  def getMetaObject(entityName: String): MetaObject = domain.get(entityName)

  /**
   * True when entity is superEntity or extends it.
   */
  def isSubClassOf(superEntity: String, entity: String): Boolean =
    entity != null && domain.find(entity).exists(_.isSubClassOf(superEntity))

  /**
   * A new object, kept in the store at once, with its AutoNumbers filled.
   */
  def instantiate(context: IContext, entityName: String): IDravivoObject = {
    val meta = domain.get(entityName)
    val obj = new DravivoObject(lastId.incrementAndGet(), meta)
    obj.getMembers(context).values.forEach {
      case number: DravivoAutoNumber =>
        val key = meta.members.find(_.name == number.getName).get.entity + "/" + number.getName
        number.init(autoNumbers.computeIfAbsent(key, _ => new AtomicLong()).incrementAndGet())
      case _ =>
    }
    store.put(obj.getId.toLong, obj)
    obj
  }

  def commit(context: IContext, obj: IDravivoObject): IDravivoObject = {
    commit(context, java.util.Collections.singletonList(obj))
    obj
  }

  /**
   * Sets System.changedBy to the context's user, calls the before-commit listeners (changes still
   * visible), writes users and roles to the database, clears the change tracking and marks them
   * committed.
   */
  def commit(context: IContext, objects: java.util.List[IDravivoObject]): java.util.List[IDravivoObject] = {
    val unique = new java.util.ArrayList[IDravivoObject](new java.util.LinkedHashSet[IDravivoObject](objects))
    val userId = currentUserId(context)
    unique.forEach(obj => if (userId != null && obj.hasMember(ChangedBy)) obj.getMember(ChangedBy).init(userId))
    listeners.fireBeforeCommit(unique)
    userDatabase.write(unique)
    unique.forEach(obj => obj.asInstanceOf[DravivoObject].clearChanges())
    unique
  }

  /**
   * Removes the object from the store (a user or role also from the database), then calls the
   * after-delete listeners.
   */
  def delete(context: IContext, obj: IDravivoObject): Unit = {
    store.remove(obj.getId.toLong)
    userDatabase.delete(obj)
    listeners.fireAfterDelete(java.util.Collections.singletonList(obj))
  }

  def createDravivoIdentifier(id: String): IDravivoIdentifier = createDravivoIdentifier(id.trim.toLong)

  /**
   * Its type is the entity of the stored object with that id, or null.
   */
  def createDravivoIdentifier(id: Long): IDravivoIdentifier = {
    val obj = store.get(id)
    new DravivoIdentifier(id, if (obj == null) null else obj.getType)
  }

  def retrieveId(context: IContext, id: IDravivoIdentifier): IDravivoObject =
    if (id == null) null else store.get(id.toLong)

  /**
   * The objects obj's association refers to or, when obj's entity lacks it, the committed objects
   * whose association refers to obj; in id order.
   */
  def retrieveByPath(context: IContext, obj: IDravivoObject, association: String): java.util.List[IDravivoObject] = {
    val result = new java.util.ArrayList[IDravivoObject]()
    if (obj.hasMember(association)) {
      referredIds(context, obj.getMember(association), association).sortBy(_.toLong)
        .foreach(id => Option(retrieveId(context, id)).foreach(result.add))
    } else {
      if (!domain.declaresMember(association)) throw new IllegalArgumentException(s"Unknown association $association")
      objects.filter(o => o.asInstanceOf[DravivoObject].committed && o.hasMember(association) && referredIds(context, o.getMember(association), association).contains(obj.getId))
        .foreach(result.add)
    }
    result
  }

  private def referredIds(context: IContext, member: DravivoMember, association: String): Seq[IDravivoIdentifier] = member match {
    case reference: DravivoObjectReference => Option(reference.getValue(context)).toSeq
    case set: DravivoObjectReferenceSet => set.getValue(context).asScala.toSeq
    case _ => throw new IllegalArgumentException(s"$association is not an association")
  }

  def createXPathQuery(xpath: String): XPathQuery = new XPathQuery(xpath)

  def getUser(context: IContext, userName: String): IUser =
    objects.find(o => o.getMetaObject.isSubClassOf("System.User") && userName == o.getValue[String](context, "Name"))
      .map(new DravivoUser(_))
      .orNull

  def addUserAction(cls: Class[_ <: UserAction[_]]): Unit = userActions.register(cls)

  def userActionCall(actionName: String): UserActionCall = new UserActionCall(actionName, userActions)

  private[core] def objects: Iterator[IDravivoObject] = store.values.iterator.asScala

  private def currentUserId(context: IContext): IDravivoIdentifier = {
    val user = if (context == null) null else context.getSession.getUser(context)
    if (user == null) null else user.getDravivoObject.getId
  }
}

/**
 * The licence server of this stand-in refuses every customer id.
 */
class LicenseInformation {
  def validateCustomerID(customerId: String): Boolean = {
    Core.getLogger("License").warn(s"Licence server refuses customer $customerId")
    false
  }
}
