// Stand-in for the platform runtime: the listeners that commits and deletions call
package com.dravivo.core

import com.dravivo.systemwideinterfaces.core.IDravivoObject

import java.util.concurrent.CopyOnWriteArrayList

class ListenersRegistry {
  private val beforeCommit = new CopyOnWriteArrayList[java.util.List[IDravivoObject] => Unit]()
  private val afterDelete = new CopyOnWriteArrayList[java.util.List[IDravivoObject] => Unit]()

  // called with the objects of each commit while their changes are still visible
  def registerBeforeCommitListener(listener: java.util.List[IDravivoObject] => Unit): Unit = beforeCommit.add(listener)

  // called with the deleted objects once they are gone from the store
  def registerAfterDeleteListener(listener: java.util.List[IDravivoObject] => Unit): Unit = afterDelete.add(listener)

  private[core] def fireBeforeCommit(objects: java.util.List[IDravivoObject]): Unit = beforeCommit.forEach(listener => listener(objects))

  private[core] def fireAfterDelete(objects: java.util.List[IDravivoObject]): Unit = afterDelete.forEach(listener => listener(objects))

  private[core] def clear(): Unit = {
    beforeCommit.clear()
    afterDelete.clear()
  }
}
