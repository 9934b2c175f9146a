package camera2

class StateCallback(val camera: Camera)
