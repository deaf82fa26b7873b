// Stand-in for the platform runtime: feedback kinds sent to the client, here only the form target
package com.dravivo.systemwideinterfaces.core

object IFeedback {
  /**
   * Where an opened page is shown.
   */
  sealed trait FormTarget

  object FormTarget {
    case object CONTENT extends FormTarget
  }
}
