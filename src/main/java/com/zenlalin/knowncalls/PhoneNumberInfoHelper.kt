/*
 * Loads a binary phone-number database from the app assets into memory and answers region and
 * provider lookups from it. The file holds a region name list, a provider name list, then fixed
 * 10-byte records, all little-endian. readAndParseDB fills the two string lists and the prefix
 * map, then posts true to isDataReady. getPhoneNumberInfo returns blanks until that value is
 * visible, so readAndParseDB must have finished first. The state is shared process-wide through
 * this object, and isReading stops a second parse from starting while one is running.
 */
package com.zenlalin.knowncalls

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

object PhoneNumberInfoHelper {
    private const val TAG: String = "PhoneNumberInfoHelper"

    /**
     * Opened through context.assets, so it must be packaged as an asset and not as a raw resource.
     */
    private const val dbFileName: String = "numbersdb.bin"

    /**
     * Replaced, not appended to, on each parse; a record's low 16 bits index this list.
     */
    private var regionList = ArrayList<String>()
    /**
     * The high 16 bits of a record's packed value index this list.
     */
    private var providerList = ArrayList<String>()
    private val phoneList = LinkedHashMap<UShort, TreeMap<Int, UInt>>() // Fast Search of first digits of phone number prefix and prepared index for subsequent binary search

    /**
     * Only ever set to true, and only with postValue, so value changes on the main thread some
     * time after the parse ends.
     */
    private val _isDataReady = MutableLiveData<Boolean>()
    val isDataReady: LiveData<Boolean> = _isDataReady

    @Volatile
    var isReading: Boolean = false

    // two 8-bit values into 16-bit USigned value
    private fun UByteArray.toUShort(): UShort {
        // Returns 0 for any array not exactly two bytes long. Little-endian: bytes [0x34, 0x12]
        // give 0x1234.
        var result: UInt = 0u
        if (this.size == UShort.SIZE_BYTES) {
            result = (this[1].toUInt() shl Byte.SIZE_BITS) + this[0]
        }

        return result.toUShort()
    }

    // four 8-bit values into 32-bit USigned value
    private fun UByteArray.toUInt(): UInt {
        // Returns 0 unless there are exactly four bytes. Little-endian: [0x78, 0x56, 0x34, 0x12]
        // gives 0x12345678.
        var result: UInt = 0u
        if (this.size == UByte.SIZE_BYTES * UInt.SIZE_BYTES) {
            result = (this[3].toUInt() shl 24) + (this[2].toUInt() shl UShort.SIZE_BITS) +
                    (this[1].toUInt() shl 8) + this[0].toUInt()
        }

        return result
    }

    /**
     * Reads a 4-byte little-endian count, then that many strings, each a 1-byte length (0 to 255)
     * followed by that many UTF-8 bytes. Any short read ends the list early and returns what was
     * read so far. The stream is left just past the last byte consumed, which is where the next
     * section starts.
     */
    private fun readStringArray(inputStream: InputStream): ArrayList<String> {
        val stringArray: ArrayList<String> = ArrayList<String>()

        // as number of strings (region or provider names)
        val ulengthBuffer: UByteArray = UByteArray(UByte.SIZE_BYTES * UInt.SIZE_BYTES)
        // A single read may return fewer bytes than requested; the code treats that the same as
        // end of data.
        if (inputStream.read(ulengthBuffer.asByteArray()) == UByte.SIZE_BYTES * UInt.SIZE_BYTES) {
            val ulength: Int = ByteBuffer.wrap(ulengthBuffer.asByteArray())
                .order(ByteOrder.LITTLE_ENDIAN)
                .getInt()

            for (index in 0 until ulength) {
                val uSizeBuffer: UByteArray = UByteArray(1)
                if (inputStream.read(uSizeBuffer.asByteArray()) == 1) {
                    val uSize: Int = uSizeBuffer[0].toInt()
                    val uStringBuffer: UByteArray = UByteArray(uSize)
                    if (inputStream.read(uStringBuffer.asByteArray()) == uSize) {
                        val s: String = uStringBuffer.asByteArray().toString(Charsets.UTF_8)
                        stringArray.add(s)
                    } else {
                        Log.e(TAG, "Failed to read string of declared length")
                        break
                    }
                } else {
                    break
                }
            }

            if (stringArray.size != ulength) {
                Log.e(TAG, "String list count mismatch size declared in header")
            }
        } else {
            Log.e(TAG, "Cannot read region list size from file")
        }

        return stringArray
    }

    suspend fun readAndParseDB(context: Context) {
        // Once data is ready, later calls do nothing, so the file is parsed at most once per
        // process after a success.
        if (isReading == true || _isDataReady.value == true) {
            return
        }
        isReading = true

        // Open the asset file using an InputStream
        var assetStream: InputStream
        try {
            assetStream = context.assets.open(dbFileName)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening numbers.db file '${e.message}'")
            isReading = false
            return
        }

        // Cleared before reading so that a retry after a cancelled parse does not keep stale
        // records.
        phoneList.clear()

        // Read the region list
        regionList = readStringArray(assetStream)

        // Read the provider list
        providerList = readStringArray(assetStream)

        // Read raw quantifier of phone list
        var uListCount: Int = 0
        val uListCountBuffer: UByteArray = UByteArray(UByte.SIZE_BYTES * UInt.SIZE_BYTES)
        var bytesRead = assetStream.read(uListCountBuffer.asByteArray())
        if (bytesRead == UByte.SIZE_BYTES * UInt.SIZE_BYTES) {
            uListCount = ByteBuffer.wrap(uListCountBuffer.asByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt()
        } else {
            Log.e(TAG, "Cannot read the size of phone info list")

            // Close the stream
            assetStream.close()
            isReading = false
            // Readiness is posted even here, so lookups then run against the string lists and an
            // empty map and return blanks.
            _isDataReady.postValue(true)
            return // return if we couldn't read entire data
        }

        // Read info about phone numbers from file
        var totalPhoneInfoRead = 0
        try {
            for (i in 0 until uListCount) {
                // yield every 1000 records lets the coroutine be cancelled mid-parse. Cancellation
                // surfaces as the CancellationException caught below.
                if (i % 1000 == 0) {
                    yield()
                }
                // Each record is 10 bytes: 4 bytes packed region and provider indexes, a 2-byte
                // prefix key, then a 4-byte range start.
                val uRegionProviderBuffer: UByteArray = UByteArray(UByte.SIZE_BYTES * UInt.SIZE_BYTES)

                bytesRead = assetStream.read(uRegionProviderBuffer.asByteArray())
                if (bytesRead != uRegionProviderBuffer.size) break

                var uKeyPart: UInt = 0u
                var uValuePartBuffer: UByteArray = UByteArray(UShort.SIZE_BYTES)
                bytesRead = assetStream.read(uValuePartBuffer.asByteArray())
                if (bytesRead == UShort.SIZE_BYTES) {
                    uKeyPart = uValuePartBuffer.toUShort().toUInt()
                } else {
                    break
                }

                var uValuePart: UInt = 0u
                uValuePartBuffer = UByteArray(UInt.SIZE_BYTES)
                bytesRead = assetStream.read(uValuePartBuffer.asByteArray())
                if (bytesRead == UByte.SIZE_BYTES * UInt.SIZE_BYTES) {
                    uValuePart = ByteBuffer.wrap(uValuePartBuffer.asByteArray())
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getInt()
                        .toUInt()
                } else {
                    break
                }

                var map: TreeMap<Int, UInt>? = phoneList.get(uKeyPart.toUShort())
                if (map == null) {
                    // Create the key-value pair if it doesn't exist
                    map = TreeMap()
                    phoneList[uKeyPart.toUShort()] = map
                }

                // A later record with the same prefix and start overwrites the earlier one.
                map[uValuePart.toInt()] = uRegionProviderBuffer.toUInt()

                totalPhoneInfoRead++
            }
        } catch (ce: CancellationException) {
            Log.d(TAG, "Reading stopped by cancelled coroutine")
            // Close the stream
            assetStream.close()
            isReading = false
            throw ce
        } catch (ioe: IOException) {
            Log.e(TAG, "Error reading data from numbers.db: '${ioe.message}'")
        } catch (e: Exception) {
            Log.e(TAG, "Other exception parsing numbers.db: '${e.message}'")
        }

        if (totalPhoneInfoRead != uListCount) {
            Log.e(TAG, "Phone list count mismatch the size of phone list declared in header")
        }

        var message: String = String.format(
            "Read phone number info: %d regions, %d providers, %d phone info lines",
            regionList.size, providerList.size, totalPhoneInfoRead
        )
        Log.d(TAG, message)

        // Close the stream
        assetStream.close()

        isReading = false
        _isDataReady.postValue(true)
    }

    /**
     * Returns ("", "") when data is not ready, the prefix is unknown, or number is below every
     * stored start in that prefix. Region and provider are filled independently, so an
     * out-of-range index blanks only that half.
     */
    fun getPhoneNumberInfo(prefix: Int, number: Int): Pair<String, String> {
        var region: String = ""
        var provider: String = ""
        var phoneInfo = Pair<String, String>(region, provider)

        if (_isDataReady.value == true) {
            // toUShort keeps the low 16 bits, e.g. prefix 65537 looks up 1. floorEntry takes the
            // greatest start not above number, so a number equal to a stored start is in its range.
            val possiblePhone:  Map.Entry<Int, UInt>? = phoneList[prefix.toUShort()]?.floorEntry(number)
            if (possiblePhone != null) {
                // A packed value of 0x00030005 gives region index 5 and provider index 3.
                val regionIndex: Int = possiblePhone.value.toInt() and 0x0000_FFFF
                val providerIndex: Int = possiblePhone.value.toInt().shr(UShort.SIZE_BITS) and 0x0000_FFFF
                if (regionIndex < regionList.size) {
                    region = regionList[regionIndex]
                }
                if (providerIndex < providerList.size) {
                    provider = providerList[providerIndex]
                }

                phoneInfo = Pair(region, provider)
            }
        }

        return phoneInfo
    }
}
