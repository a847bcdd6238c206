// Stand-in for the maker's unikrypto keys (written from this project's callers): RSA, AES-GCM and SHA-2 of the JDK.
package net.sylerio.unikrypto

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal val secureRandom = SecureRandom()

enum class HashAlgorithm(val jdkName: String) {
    SHA256("SHA-256");

    fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance(jdkName).digest(data)

    internal val rsaSignature get() = "${jdkName.replace("-", "")}withRSA"
}

/**
 * Key identity: the SHA-256 digest of the packed public key. Equal by content; prints as base64,
 * [KeyIdentity] (bytes) rebuilds it.
 */
@Serializable(with = KeyIdentity.Serializer::class)
class KeyIdentity(val id: ByteArray) {
    override fun equals(other: Any?) = other is KeyIdentity && other.id contentEquals id
    override fun hashCode() = id.contentHashCode()
    override fun toString(): String = Base64.getEncoder().encodeToString(id)

    internal object Serializer : BytesSerializer<KeyIdentity>("KeyIdentity", { KeyIdentity(it) }, { it.id })
}

interface VerifyingKey {
    val id: KeyIdentity
    val packed: ByteArray
    fun checkSignature(data: ByteArray, signature: ByteArray, hashAlgorithm: HashAlgorithm = HashAlgorithm.SHA256): Boolean
}

interface SigningKey {
    val publicKey: PublicKey
    val id: KeyIdentity
    fun sign(data: ByteArray, hashAlgorithm: HashAlgorithm = HashAlgorithm.SHA256): ByteArray
}

/**
 * RSA public key; [packed] is its X.509 (SubjectPublicKeyInfo) encoding, `PublicKey(packed)` unpacks it.
 */
@Serializable(with = IdentifiableKeySerializer::class)
class PublicKey(override val packed: ByteArray) : VerifyingKey {
    private val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(packed))

    override val id by lazy { KeyIdentity(HashAlgorithm.SHA256.digest(packed)) }

    override fun checkSignature(data: ByteArray, signature: ByteArray, hashAlgorithm: HashAlgorithm): Boolean =
        try {
            Signature.getInstance(hashAlgorithm.rsaSignature).run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        } catch (e: Exception) {
            false
        }

    /**
     * Encrypt to this key: RSA-OAEP wraps a random AES key (modulus-sized block), then AES-GCM of the data.
     */
    fun etaEncrypt(data: ByteArray): ByteArray {
        val sk = symmetricKeys.random()
        val wrapped = Cipher.getInstance(RSA_OAEP).run {
            init(Cipher.ENCRYPT_MODE, key)
            doFinal(sk.packed)
        }
        return wrapped + sk.etaEncrypt(data)
    }

    override fun equals(other: Any?) = other is PublicKey && other.packed contentEquals packed
    override fun hashCode() = packed.contentHashCode()
    override fun toString() = "PublicKey($id)"
}

/**
 * Public keys as their packed bytes.
 */
object IdentifiableKeySerializer : BytesSerializer<PublicKey>("PublicKey", { PublicKey(it) }, { it.packed })

/**
 * RSA private key; [packed] is its PKCS#8 encoding, `PrivateKey(packed)` unpacks it.
 */
@Serializable(with = PrivateKey.Serializer::class)
class PrivateKey(val packed: ByteArray) : SigningKey {
    private val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(packed)) as RSAPrivateCrtKey

    override val publicKey by lazy {
        PublicKey(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(key.modulus, key.publicExponent)).encoded)
    }

    override val id get() = publicKey.id

    override fun sign(data: ByteArray, hashAlgorithm: HashAlgorithm): ByteArray =
        Signature.getInstance(hashAlgorithm.rsaSignature).run {
            initSign(key)
            update(data)
            sign()
        }

    /**
     * Reverse [PublicKey.etaEncrypt]; null when the data was not encrypted to this key or was altered.
     */
    fun etaDecrypt(data: ByteArray): ByteArray? = try {
        val size = (key.modulus.bitLength() + 7) / 8
        val sk = Cipher.getInstance(RSA_OAEP).run {
            init(Cipher.DECRYPT_MODE, key)
            doFinal(data, 0, size)
        }
        symmetricKeys.create(sk).etaDecrypt(data.copyOfRange(size, data.size))
    } catch (e: Exception) {
        null
    }

    override fun toString() = "PrivateKey($id)"

    internal object Serializer : BytesSerializer<PrivateKey>("PrivateKey", { PrivateKey(it) }, { it.packed })
}

/**
 * AES key; encryption is AES-GCM (authenticated): 12 bytes of random IV, then ciphertext with its tag.
 * A wrong key or altered data makes [etaDecrypt] throw.
 */
class SymmetricKey(val packed: ByteArray) {
    private val key = SecretKeySpec(packed, "AES")

    fun etaEncrypt(data: ByteArray): ByteArray {
        val iv = ByteArray(12).also { secureRandom.nextBytes(it) }
        return iv + Cipher.getInstance(AES_GCM).run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            doFinal(data)
        }
    }

    fun etaEncrypt(text: String): ByteArray = etaEncrypt(text.encodeToByteArray())

    fun etaDecrypt(data: ByteArray): ByteArray = Cipher.getInstance(AES_GCM).run {
        init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
        doFinal(data, 12, data.size - 12)
    }
}

object symmetricKeys {
    /** A new random 256-bit key. */
    fun random() = SymmetricKey(ByteArray(32).also { secureRandom.nextBytes(it) })

    /** A key from its raw bytes (16, 24 or 32 of them). */
    fun create(packed: ByteArray) = SymmetricKey(packed)
}

object asymmetricKeys {
    /** A new RSA key of [bits] size. */
    fun generate(bits: Int): PrivateKey =
        PrivateKey(KeyPairGenerator.getInstance("RSA").run {
            initialize(bits, secureRandom)
            generateKeyPair().private.encoded
        })
}

/**
 * Generates keys of [bits] size ahead of need: after [start], up to [count] keys wait ready in the background.
 */
class AheadPrivateKeyGenerator(val bits: Int, val count: Int) {
    private val ready = Channel<PrivateKey>(count)
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        GlobalScope.launch(Dispatchers.Default) {
            while (true) ready.send(asymmetricKeys.generate(bits))
        }
    }

    suspend fun getKey(): PrivateKey =
        if (started) ready.receive() else withContext(Dispatchers.Default) { asymmetricKeys.generate(bits) }
}

private const val RSA_OAEP = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"
private const val AES_GCM = "AES/GCM/NoPadding"

/**
 * Serializes a value as one byte array.
 */
abstract class BytesSerializer<T>(
    name: String,
    private val unpack: (ByteArray) -> T,
    private val pack: (T) -> ByteArray
) : KSerializer<T> {
    private val bytes = ByteArraySerializer()
    override val descriptor: SerialDescriptor = SerialDescriptor("net.sylerio.unikrypto.$name", bytes.descriptor)
    override fun serialize(encoder: Encoder, value: T) = encoder.encodeSerializableValue(bytes, pack(value))
    override fun deserialize(decoder: Decoder): T = unpack(decoder.decodeSerializableValue(bytes))
}
