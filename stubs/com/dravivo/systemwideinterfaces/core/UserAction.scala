// Stand-in for the platform runtime: the base of actions the platform builds by name and runs
package com.dravivo.systemwideinterfaces.core

abstract class UserAction[T](actionContext: IContext) {
  def getContext: IContext = actionContext

  def executeAction(): T
}
