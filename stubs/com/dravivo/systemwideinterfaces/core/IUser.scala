// Stand-in for the platform runtime: a signed-in user
package com.dravivo.systemwideinterfaces.core

trait IUser {
  def getDravivoObject: IDravivoObject

  def getUserRoleNames: java.util.Set[String]
}
