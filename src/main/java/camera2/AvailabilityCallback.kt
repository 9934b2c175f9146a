package camera2

class AvailabilityCallback(val camera: Camera)
