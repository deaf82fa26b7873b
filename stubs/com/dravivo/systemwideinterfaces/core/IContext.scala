// Stand-in for the platform runtime: the context a request runs in, and its session
package com.dravivo.systemwideinterfaces.core

trait ISession {
  // null in a system context
  def getUser(context: IContext): IUser
}

trait IContext {
  def getSession: ISession

  def getData: java.util.Map[String, AnyRef]

  // pages opened in this context (FeedbackHelper), in order, with their arguments
  def getOpenedForms: java.util.List[(String, java.util.Map[String, AnyRef])]
}
