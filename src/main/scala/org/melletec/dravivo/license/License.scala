/*
 * Checks a signed license token against a built-in RSA public key. It then matches the token's
 * subject against the platform's customer ID and enforces the optional nbf and exp times in local
 * time. For a license still in force that has an expiry, it schedules two background actions on
 * the license queue: a warning shortly before expiry and a disable action thirty days after it.
 * checkLicense returns false on a bad signature, an unknown customer, or a window not yet open or
 * already closed, and true otherwise.
 */
package org.melletec.dravivo.license

import java.time.temporal.ChronoUnit
import java.time.{Instant, LocalDateTime, ZoneId}
import java.util.Date

import com.dravivo.core.Core
import com.dravivo.systemwideinterfaces.core.IContext
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jose.jwk.JWK
import com.nimbusds.jose.JWSObject

object License {

  final val DCM_LICENSE = "DynamicCaseManagement.DCM_LICENSE"
  /**
   * Both the warning and the disable action are queued here.
   */
  final private val DCM_LICENSE_QUEUE = "DynamicCaseManagement.Task_queue_license"

  final private val public_key: String =
    """-----BEGIN PUBLIC KEY-----
                                           |MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmHuXRYO4OFygwFUkgfgz
                                           |YQiTgxh8vspYGWRjSCU/xhdYI2ebQTpoq6nnsZWkBbvbXOozZpFZ9EDLJFiKYsBa
                                           |XEDBSL5cdt2UFtIC6D3h8K+9EQ8/6BKm+Gb7S/O6S0xoeUtaHn93H/imTKjFm0y1
                                           |Q7AuZ4uf9gydBSsaP0MRvkYSl1wNHOWuq8Yfi++yvYy51f1uhmqMq3p8vD6Xtzxs
                                           |NpfpSgzlT7X5E85JVGMzkZDJoARPC7fMNO7sirph37CFsF49Mz13tMJloik879af
                                           |9KPrwKg+svZm5ljzmrrYe8h5l3zMI/+90pF+P6oH7nhPvexB1dB5stZio+7xMLEl
                                           |UQIDAQAB
                                           |-----END PUBLIC KEY-----""".stripMargin

  /**
   * Fixed once, when the object is first initialised.
   */
  final private val timeZoneId = ZoneId.systemDefault

  def checkLicense(context: IContext, license: String): Boolean = {
    val logger = Core.getLogger("DynamicCaseManagement")

    val jwk: JWK =  JWK.parseFromPEMEncodedObjects(public_key)

    // A malformed token makes parse throw instead of returning false.
    val jwsObject = JWSObject.parse(license)
    val verifier = new RSASSAVerifier(jwk.toRSAKey())
    val verified = jwsObject.verify(verifier)

    if (!verified) {
      logger.error(s"Invalid DCM license signature. Please check the license key.")
      false
    } else {
      val verifiedLicense = jwsObject.getPayload.toJSONObject
      // The sub claim must be present, because toString is called on it directly.
      val customerToCheck =  verifiedLicense.get("sub")
      val isValidCustomer = Core.getLicenseInformation.validateCustomerID(customerToCheck.toString)
      logger.info(s"License validation for customer $customerToCheck isValid: $isValidCustomer")
      if (!isValidCustomer) {
        false
      } else {
        val now = LocalDateTime.now()
        val validFrom =  verifiedLicense.get("nbf")
        if (validFrom != null) {
          // nbf is read as whole seconds since the epoch and must be numeric.
          val validFromAsInstant = Instant.ofEpochSecond(validFrom.asInstanceOf[Number].longValue())
          val asDate = validFromAsInstant.atZone(timeZoneId).toLocalDateTime
          // An nbf equal to the current time is rejected, because only a strictly earlier time
          // passes.
          if (!asDate.isBefore(now)) {
            logger.error(s"DCM License is not valid yet. $asDate > $now")
            return false
          } else {
            logger.info(s"DCM License is valid from $asDate")
          }
        }

        val validTo =  verifiedLicense.get("exp")
        if (validTo != null) {
          val validToAsInstant = Instant.ofEpochSecond(validTo.asInstanceOf[Number].longValue())
          val validToDate = validToAsInstant.atZone(timeZoneId).toLocalDateTime
          // An exp equal to the current time counts as expired.
          if (!validToDate.isAfter(now)) {
            logger.error(s"DCM License is expired $validToDate")
            return false
          } else {
            //Warning 10 days before expiry
            val beforeDays: Long = if (ChronoUnit.DAYS.between(now,validToDate) > 10) 10 else ChronoUnit.DAYS.between(now,validToDate)
            val executionDate = Date.from(validToDate.minusDays(beforeDays).atZone(ZoneId.systemDefault()).toInstant)
            // The parameters follow WarnLicenseExpiry's constructor: context, then message. Every
            // call that reaches this branch queues both actions anew.
            Core.userActionCall("org.melletec.dravivo.license.WarnLicenseExpiry")
              .withParams(Array(context, s"DCM License will expire in $beforeDays").map(_.asInstanceOf[Object]): _*)
              .executeInBackground(context, DCM_LICENSE_QUEUE, executionDate)

            //Disable DCM after DCM license expiry + 30 days
            val disableDate = Date.from(validToDate.plusDays(30).atZone(ZoneId.systemDefault()).toInstant)
            Core.userActionCall("org.melletec.dravivo.license.DisableDCM")
              .withParams(Array(context).map(_.asInstanceOf[Object]): _*)
              .executeInBackground(context, DCM_LICENSE_QUEUE, disableDate)

            // Warns when fewer than 30 whole days remain.
            if (ChronoUnit.DAYS.between(now,validToDate) < 30L) {
              logger.warn(s"DCM License is will expire $validToDate")
            }
          }
        }
        // verified is true on this path, so the method returns true.
        verified
      }
    }
  }
}
