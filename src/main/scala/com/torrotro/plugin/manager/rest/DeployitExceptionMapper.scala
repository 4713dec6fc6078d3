package com.torrotro.plugin.manager.rest

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}
import javax.ws.rs.core.{MediaType, Response}
import javax.ws.rs.ext.{ExceptionMapper, Provider}

/**
  * Answers a DeployitException with the status of its @HttpResponseCodeResult, 500 where it has
  * none, and its message as the body.
  */
@Provider
class DeployitExceptionMapper extends ExceptionMapper[DeployitException] {
  override def toResponse(exception: DeployitException): Response = {
    val status = Option(exception.getClass.getAnnotation(classOf[HttpResponseCodeResult])).fold(500)(_.statusCode)
    Response.status(status).entity(exception.getMessage).`type`(MediaType.TEXT_PLAIN).build()
  }
}
