package noop

class IdleTarget
