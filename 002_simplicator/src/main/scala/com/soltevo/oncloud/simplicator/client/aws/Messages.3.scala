package com.soltevo.oncloud.simplicator.client.aws

import com.soltevo.oncloud.simplicator.audit.AuditableMessage

import scala.concurrent.duration.Duration

object Messages {
  import ProductCodeTypes.ProductCodeType
  import StackStatuses.StackStatus

  /**
   * Sealed, so every request type must be declared in this file; each one is an AuditableMessage.
   */
  sealed trait AwsRequest extends AuditableMessage

  case class CreateSecurityGroupRequest(name: String, vpcId: String, description: String) extends AwsRequest

  case class AuthorizeSecurityGroupRequest(securityGroupId: String, ipPermissions: Seq[IpPermission]) extends AwsRequest

  case class Stack(id: String,
                   name: String,
                   description: String,
                   status: StackStatus,
                   stackStatusReason: String,
                   outputs: Map[String,String],
                   creationTime:String,
                   parameters: Map[String,String])  extends AwsRequest{

    /**
     * None when the stack has no output with this exact key.
     */
    def instanceId : Option[String] = outputs.get("InstanceId")
    def clusterMgmtIpAddress : Option[String] = outputs.get("ClusterMgmtIpAddress")

  }

  case class VirtualInterfaceRequest(accountId: String,
                                     connectionId: String,
                                     asn: Int,
                                     authKey : String,
                                     vlan: Int,
                                     amazonAddress: String,
                                     customerAddress : String) extends AwsRequest


  case class S3ObjectInfo(bucketName: String,
                          key: String, lastModified: Long) extends AwsRequest


  case class ConfirmVirtualInterfaceRequest(virtualInterfaceId: String, virtualGatewayId: String) extends AwsRequest

  case class CreateStackRequest(name: String,
                                template: String,
                                parameters: Map[String,String],
                                timeout: Option[Duration],
                                disableRollback: Boolean) extends AwsRequest

 case class Instance(instanceId:String,
                     name: Option[String],
                     vpcId:String ,
                     state:InstanceStates.InstanceState,
                     instanceType:String,
                     imageId:String,
                     publicIpAddress : Option[String] ,
                     privateIpAddress: String ,
                     publicDnsName:Option[String] ,
                     privateDnsName: String,
                     subnetId:String ,
                     productCodes: Seq[ProductCode],
                     tags : Map[String,String],
                     devices : Option[Seq[String]]=None
                    ) extends AwsRequest {

        /**
         * Both key and value must match exactly and case-sensitively, so a Name tag with any other
         * value yields false.
         */
        def isSupportInstance= {
              (tags exists {case (key, value)=> key=="Name" && value=="NetApp-Support"})
        }

        /**
         * CloudFormation sets this tag on instances it launches, so this is None for instances
         * created outside a stack.
         */
        def stackName : Option[String] = tags.get("aws:cloudformation:stack-name")

        def workingEnvironmentPublicId : Option[String] =  tags.get("WorkingEnvironmentId")

        /**
         * Only the presence of the key counts here; its value is ignored, so even an empty value
         * marks the instance.
         */
        def isVsaInstance = tags.keys.exists(_=="WorkingEnvironment")

        def running =  state == InstanceStates.running
  }


  case class ProductCode(productCodeId:String , productCodeType:ProductCodeType)

  case class DescribeInstanceStatusRequest(instanceId: String) extends AwsRequest
  /**
   * A reply rather than a request, so it is deliberately not an AwsRequest.
   */
  case class InstanceStatusResponse(instanceId: String, status: InstanceStates.InstanceState,
                                    instanceStatus: InstanceStatuses.InstanceStatus,
                                    systemStatus: InstanceStatuses.InstanceStatus)

  case class StopInstanceRequest(instanceId: String) extends AwsRequest
  case class StartInstanceRequest(instanceId: String) extends AwsRequest

}
