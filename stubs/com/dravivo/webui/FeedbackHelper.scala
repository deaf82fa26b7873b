// Stand-in for the platform runtime: feedback to the client, here the pages to open
package com.dravivo.webui

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IFeedback}

object FeedbackHelper {
  private val logger = Core.getLogger("Feedback")

  // Records the page and a copy of its arguments on the context (getOpenedForms).
  def addOpenFormFeedback(context: IContext, formName: String, target: IFeedback.FormTarget, args: java.util.Map[String, AnyRef]): Unit = {
    val arguments = new java.util.LinkedHashMap[String, AnyRef]()
    if (args != null) arguments.putAll(args)
    context.getOpenedForms.add((formName, arguments))
    logger.info(s"Open form $formName in $target with $arguments")
  }
}
