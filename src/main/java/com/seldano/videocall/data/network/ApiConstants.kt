/*
 * Relative endpoint paths; Retrofit fills {vc_id} from the @Path argument.
 */
package com.seldano.videocall.data.network

const val VC_PROFESSIONAL_ERROR = "professionals/v1/video-consultations/{vc_id}/error"
const val VC_CUSTOMER_ERROR = "customers/v1/video-consultations/{vc_id}/error"
