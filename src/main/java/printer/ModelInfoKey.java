package printer;

/** Keys of the model information parsed from a firmware info reply. */
public enum ModelInfoKey
{
	MODEL_NAME,
	FW_VERSION
}
