package org.melletec.dravivo.processtask.microflow

/**
 * One microflow parameter: its name in the case, its Dravivo name and its Dravivo type.
 */
case class Parameter(name: String, dravivoName: String, dravivoType: String)
