/*
 * Keeps key/value pairs together with the time they were added and removes them on a timer once
 * they are older than expiry. Construction schedules this cleanup on the actor system's scheduler
 * using the blocking dispatcher. add and get may run concurrently with the cleanup on the shared
 * TrieMap.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.logging.ILogNode
import org.apache.pekko.actor.ActorSystem

import scala.collection.concurrent.TrieMap
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters.ScalaDurationOps

class TimeBasedExpiryCache[K, V](system: ActorSystem, val expiry: FiniteDuration) {
  protected val logger: ILogNode = Core.getLogger("DynamicCaseManagement")

  implicit val executionContext: ExecutionContext = system.dispatchers.lookup("pekko.actor.dravivo-blocking-dispatcher")

  final private val cachedItems: TrieMap[K, (Long, V)] = TrieMap[K, (Long, V)]()

  // The first cleanup runs after expiry, then every expiry/2; with 10 seconds, an entry may
  // survive up to about 15 seconds.
  system.scheduler.scheduleAtFixedRate(expiry.toJava, (expiry / 2).toJava, () => {
    logger.trace("Cleanup CachedItems. Current size is " + cachedItems.size)
    cleanUpOldFailedCommands()
    logger.trace("Cleanup CachedItems. CleanedUp size is " + cachedItems.size)
  }, executionContext)

  def add(key: K, value: V): Unit = {
    val now = System.currentTimeMillis()
    // Adding an existing key replaces its value and restarts its age.
    cachedItems.addOne(key, (now, value))
  }

  def get(key: K): Option[V] = {
    // Age is not checked, so an expired entry is still returned until the next cleanup removes it.
    cachedItems.get(key).map(_._2)
  }

  /**
   * Method that cleans up old items
   * i.e. removing all entries that are older than the expiry duration
   *
   */
  private def cleanUpOldFailedCommands(): Unit = {
    val cutoff: Long = System.currentTimeMillis() - expiry.toMillis
    cachedItems.filter(item => item._2._1 < cutoff)
      .foreach(selectedItem => cachedItems.remove(selectedItem._1))
  }

}
