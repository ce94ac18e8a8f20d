/*
 * Reads values from the create_vsa CloudFormation template JSON: regions, allowed instance types,
 * capacity limits and per-region AMI ids. Each accessor goes through digValues, which parses the
 * template afresh and walks a path of object keys down to one element.
 */
package com.soltevo.oncloud.common.utils

import com.soltevo.oncloud.aws.AwsStackOperations
import com.soltevo.oncloud.rest.common.model.Capacity
import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits
import spray.json.{JsArray, JsValue, JsonParser}

trait VsaTemplate {
  def getCFTemplate: String = {
    AwsStackOperations.cloudFormationTemplate("create_vsa")
  }

  def regions() : Seq[String] = {
    digValues(Seq("Mappings", "RegionCapacityToAMI")).asJsObject.fields.keySet.toSeq
  }

  def instanceTypes() : List[String] = {
    // toString on a JsString keeps its quotes, so they are stripped.
    digValues(Seq("Parameters", "InstanceType", "AllowedValues")).asInstanceOf[JsArray].elements.map(x => stripChars(x.toString, """"""")).toList
  }

  def capacityLimits() : List[Capacity] = {
    digValues(Seq("Parameters", "CapacityLimit", "AllowedValues")).asInstanceOf[JsArray].elements.map(x => Capacity(stripChars(x.toString(),"\"").toDouble, capacityUnits.TB)).toList
  }

  def amiId(region: String, platformLicenseExists: Boolean, capacityLimit: Int) : String = {
    if(platformLicenseExists) {
      // With a platform license the capacity limit is ignored and the BYOL mapping is used.
      stripChars(digValues(Seq("Mappings", "RegionToBYOLAMI", region, "AMI")).toString, """"""")
    } else {
      stripChars(digValues(Seq("Mappings", "RegionCapacityToAMI", region, capacityLimit.toString)).toString, """"""")
    }
  }

  def stripChars(s:String, ch:String)= s filterNot (ch contains _)

  /**
   * Throws if the key is missing or the value is not an object.
   */
  def digValue(value:JsValue, header:String) : JsValue = value.asJsObject.getFields(header).headOption.getOrElse(throw new RuntimeException("Failed to find element"))

  def digValues(headers:Seq[String]) : JsValue = {
    // parse the cloud formation template into its root element
    digValuesHelper(headers, JsonParser(getCFTemplate))
  }

  // dig the element using elements of Seq starting from head in recursive fashion.
  def digValuesHelper(headers:Seq[String], rootElement:JsValue) : JsValue = {
    headers match {
      case Nil => rootElement
      case x :: Nil => digValue(rootElement, x)
      // Digs the path minus its last key first, then that key, so Seq(a, b, c) resolves a, then b,
      // then c.
      case _ => digValue(digValuesHelper(headers.take(headers.size - 1), rootElement), headers.last)
    }
  }
}
