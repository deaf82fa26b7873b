// Stand-in for the platform runtime: contexts, their sessions and signed-in users
package com.dravivo.core

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession, IUser}

// A context of the given user, or a system context when the user is null.
class DravivoContext(user: IUser) extends IContext {
  private val data = java.util.Collections.synchronizedMap(new java.util.HashMap[String, AnyRef]())
  private val openedForms = new java.util.concurrent.CopyOnWriteArrayList[(String, java.util.Map[String, AnyRef])]()
  private val session = new ISession {
    override def getUser(context: IContext): IUser = user
  }

  override def getSession: ISession = session
  override def getData: java.util.Map[String, AnyRef] = data
  override def getOpenedForms: java.util.List[(String, java.util.Map[String, AnyRef])] = openedForms

  override def toString: String = if (user == null) "system context" else s"context of ${user.getDravivoObject}"
}

class DravivoUser(userObject: IDravivoObject) extends IUser {
  override def getDravivoObject: IDravivoObject = userObject

  override def getUserRoleNames: java.util.Set[String] = {
    val context = Core.createSystemContext()
    val names = new java.util.LinkedHashSet[String]()
    Core.retrieveByPath(context, userObject, "System.UserRoles").forEach(role => names.add(role.getValue[String](context, "Name")))
    names
  }
}
