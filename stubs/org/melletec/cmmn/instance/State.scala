// Stand-in for the case engine: plan item transitions and states
package org.melletec.cmmn.instance

sealed abstract class Transition(val name: String) {
  override def toString: String = name
}

object Transition {
  object Create extends Transition("Create")
  object Complete extends Transition("Complete")
  object Terminate extends Transition("Terminate")
  object Occur extends Transition("Occur")

  val values: Seq[Transition] = Seq(Create, Complete, Terminate, Occur)

  /**
   * CMMN transitions like start or suspend throw here.
   */
  def valueOf(name: String): Transition =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown transition '$name'"))
}

sealed abstract class State(val name: String) {
  override def toString: String = name
}

object State {
  object Null extends State("Null")
  object Available extends State("Available")
  object Active extends State("Active")
  object Completed extends State("Completed")
  object Terminated extends State("Terminated")
  object Failed extends State("Failed")

  val values: Seq[State] = Seq(Null, Available, Active, Completed, Terminated, Failed)

  /**
   * CMMN states like Enabled or Suspended throw here.
   */
  def valueOf(name: String): State =
    values.find(_.name == name).getOrElse(throw new IllegalArgumentException(s"Unknown state '$name'"))
}
