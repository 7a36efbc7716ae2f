/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.allara.teamwork.ui.chat;

public class ChatStub {
}
