// Stand-in for the case engine: the context object an expression is resolved against
package org.melletec.cmmn.expression.spel.api

class APIRootObject[T]
