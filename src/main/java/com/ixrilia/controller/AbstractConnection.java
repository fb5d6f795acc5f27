/*
 * Base for connections that Controller.connect() attaches to itself and then opens directly.
 */
package com.ixrilia.controller;

abstract class AbstractConnection implements Connection {

	abstract void attach(Controller controller);

}
