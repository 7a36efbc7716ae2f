/*
 * Declares an empty class in the chat view package.
 */
package com.allara.teamwork.ui.chat.view;

public class ChatViewStub {}
