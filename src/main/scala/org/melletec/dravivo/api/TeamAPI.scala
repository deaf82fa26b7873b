/*
 * Exposes case-team operations to Dravivo: listing the roles a case model defines, reading and
 * replacing a case's team, and checking membership or ownership. Each public method first rejects
 * the call while the by-name shutdown flag is true. It then maps the Dravivo user to a case-engine
 * identity before querying or sending a command. Reads go through the query-side
 * CaseInstanceQueries and AuthorizationQueries with blocking waits, while team changes are sent as
 * a command.
 */
package org.melletec.dravivo.api

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, IUser}
import org.melletec.actormodel.identity.CaseUserIdentity
import org.melletec.cmmn.actorapi.command.team.SetCaseTeam
import org.melletec.dravivo.CaseManagement
import org.melletec.dravivo.users.DravivoToMelletecAuthMapper
import org.melletec.persistence.querydb.query.cmmn.CaseInstanceQueries
import org.melletec.persistence.querydb.query.cmmn.authorization.AuthorizationQueries
import org.melletec.system.CaseSystem

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success}

class TeamAPI(shutdown: => Boolean, caseSystem: CaseSystem, caseInstanceQueries: CaseInstanceQueries, authorizationQueries: AuthorizationQueries) extends APIBase(caseSystem, authorizationQueries) {

  @throws[Exception]
  def getMappableCaseRoles(context: IContext, user: IUser, modelName: String): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    // Delegates to the CaseUserIdentity overload, which checks shutdown again.
    getMappableCaseRoles(context, dravivoUser.asCaseUserIdentity, modelName)
  }

  @throws[Exception]
  def getMappableCaseRoles(context: IContext, user: CaseUserIdentity, modelName: String): java.util.List[IDravivoObject] = {
    if (shutdown) {
      throw dcmNotAvailable
    }

    // Reads the model for the fixed Dravivo tenant and takes the roles of its first case
    // definition only.
    val foundModel = caseSystem.config.repository.DefinitionProvider.read(user, CaseManagement.DRAVIVO_TENANT_ID, modelName)
    val foundRoles = foundModel.getFirstCase.getCaseTeamModel.getCaseRoles
    // Let's instantiate the relevant elements in Dravivo
    val mappableRoles = new java.util.ArrayList[IDravivoObject]
    foundRoles.forEach(caseRoleDefinition => {
      // Filter out and do not return empty Case Roles
      if (caseRoleDefinition.getName.nonEmpty) {
        val mxObject = Core.instantiate(context, "DynamicCaseManagement.CaseRole")
        mxObject.setValue(context, "Name", caseRoleDefinition.getName)
        mxObject.setValue(context, "DefinitionId", caseRoleDefinition.getId)
        mappableRoles.add(mxObject)
      }
    })
    // Returns an empty list when the model has no named roles.
    mappableRoles
  }

  @throws[Exception]
  def getCaseTeam(context: IContext, user: IUser, caseInstanceId: String): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    val queryTeam = caseInstanceQueries.getCaseTeam(caseInstanceId, dravivoUser.asCaseUserIdentity).map(response => response.team)
    // Waits up to 60 seconds; any result that is not a CaseTeam, such as null, is reported as a
    // missing team.
    Await.result(queryTeam, Duration("60s")) match {
      case caseTeam: org.melletec.cmmn.actorapi.command.team.CaseTeam => DravivoToMelletecAuthMapper.map(context, caseTeam)
      case _ => throw new Exception("No CaseTeam found in caseInstance " + caseInstanceId)
    }
  }

  @throws[Exception]
  def updateCaseTeam(context: IContext, user: IUser, caseInstanceId: String, caseTeam: IDravivoObject): IDravivoObject = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    // The command is issued as the session's user, which shadows the user parameter, so that
    // parameter is not used.
    val user = context.getSession.getUser(context)
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)

    val caseEngineTeam = DravivoToMelletecAuthMapper.map(context, user, caseTeam)

    val command = new SetCaseTeam(dravivoUser.asCaseUserIdentity, caseInstanceId, caseEngineTeam)
    // Team changes go through a SetCaseTeam command on the write side rather than through the
    // query side.
    sendCommand(context, command)
  }

  @throws[Exception]
  def isInCaseTeam(context: IContext, user: IUser, caseInstanceId: String): Boolean = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    try {
      // This uses the Query Side, hence this should only be used to construct a view.
      //  Not to use internally to determine wether someone can do operations!
      Await.ready(authorizationQueries.getCaseMembership(caseInstanceId, dravivoUser), Duration("20s")).value.get match {
        case Success(_) => true
        case Failure(_) => false
      }
    } catch {
      case _: Exception => false
    }
  }

  @throws[Exception]
  def isCaseOwner(context: IContext, user: IUser, caseInstanceId: String): Boolean = {
    if (shutdown) {
      throw dcmNotAvailable
    }
    val dravivoUser = DravivoToMelletecAuthMapper.map(user)
    try {
      // This uses the Query Side, hence this should only be used to construct a view.
      //  Not to use internally to determine wether someone can do operations!
      Await.ready(authorizationQueries.getCaseOwnership(caseInstanceId, dravivoUser), Duration("20s")).value.get match {
        // Ownership comes from isOwner on a successful result; a failure or timeout gives false,
        // as in isInCaseTeam.
        case Success(value) => value.isOwner
        case Failure(_) => false
      }
    } catch {
      case _: Exception => false
    }
  }
}
