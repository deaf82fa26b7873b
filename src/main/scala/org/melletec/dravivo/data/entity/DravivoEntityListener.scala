package org.melletec.dravivo.data.entity

import org.melletec.system.CaseSystem

/**
 * Links the Dravivo entities of the case file sink to the case system it mirrors.
 */
class DravivoEntityListener(val caseSystem: CaseSystem)
