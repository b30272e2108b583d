package vip.newtools.app.data

/** 会话过期/被顶号时抛出。 */
class AuthExpiredException(message: String = "登录已过期，请重新登录") : ApiException(401, message)
