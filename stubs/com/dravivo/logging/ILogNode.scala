// Stand-in for the platform runtime: the log node interface, written to slf4j
package com.dravivo.logging

import org.slf4j.{Logger, LoggerFactory}

trait ILogNode {
  def trace(msg: String): Unit
  def debug(msg: String): Unit
  def info(msg: String): Unit
  def warn(msg: String): Unit
  def error(msg: String): Unit
  def error(msg: String, t: Throwable): Unit
}

class Slf4jLogNode(name: String) extends ILogNode {
  private val log: Logger = LoggerFactory.getLogger(name)

  override def trace(msg: String): Unit = log.trace(msg)
  override def debug(msg: String): Unit = log.debug(msg)
  override def info(msg: String): Unit = log.info(msg)
  override def warn(msg: String): Unit = log.warn(msg)
  override def error(msg: String): Unit = log.error(msg)
  override def error(msg: String, t: Throwable): Unit = log.error(msg, t)
}
